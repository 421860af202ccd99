/*
 * Holds one trip record: id, origin text, destination texts, order and done dates as strings,
 * status, comment, brand number and a list of structured addresses. addresses grows one item at a
 * time through addAddress, while to is replaced as a whole by setTo.
 */
package com.torvaren.app.client.data.other;

import java.util.ArrayList;

public class Station {
    private String from;
    private String id;
    private String orderDate;
    private String status;
    private String doneDate;
    private String comment;
    private ArrayList<String> to;
    private ArrayList<AddressItem> addresses;
    private int brand;

    /**
     * Only addresses is created here; to stays null until setTo.
     */
    public Station(){
        addresses = new ArrayList<>();
    }

    public void setFrom(String value){
        from = value;
    }

    public String getFrom(){
        return from;
    }

    public void setId(String value){
        id = value;
    }

    public String getId(){
        return id;
    }

    public void setOrderDate(String value){
        orderDate = value;
    }

    public String getOrderDate(){
        return orderDate;
    }

    public void setStatus(String value){
        status = value;
    }

    public String getStatus(){
        return status;
    }

    public void setDoneDate(String value){
        doneDate = value;
    }

    public String getDoneDate(){
        return doneDate;
    }

    public void setComment(String value){
        comment = value;
    }

    public String getComment(){
        return comment;
    }

    /**
     * Stores the caller's list itself, so later changes to it show here; null is accepted.
     */
    public void setTo(ArrayList<String> items){
        to = items;
    }

    public ArrayList<String> getTo(){
        return to;
    }

    /**
     * A null value is appended like any other item.
     */
    public void addAddress(AddressItem value){
        addresses.add(value);
    }

    /**
     * Returns the live list that addAddress fills, never null.
     */
    public ArrayList<AddressItem> getAddresses(){
        return addresses;
    }

    public void setBrand(int value){
        brand = value;
    }

    public int getBrand(){
        return brand;
    }
}
