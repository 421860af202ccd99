package com.torvaren.app.client.data.other;

import java.util.ArrayList;

/**
 * index starts at -1; tags and orders are never null after construction.
 */
public class Route {
    private String from;
    private String via;
    private String to;
    private String phone;
    private String note;
    private String code;
    private String status;
    private String label;
    private int count;
    private int index;

    private String code2;

    private ArrayList<String> tags;
    private ArrayList<Order> orders;

    public Route(){
        tags = new ArrayList<>();
        orders = new ArrayList<>();
        index = -1;
    }

    public void setFrom(String value){
        from = value;
    }

    public String getFrom(){
        return from;
    }

    public void setVia(String value){
        via = value;
    }

    public String getVia(){
        return via;
    }

    public void setTo(String value){
        to = value;
    }

    public String getTo(){
        return to;
    }

    public void setPhone(String value){
        phone = value;
    }

    public String getPhone(){
        return phone;
    }

    public void setCount(int value){
        count = value;
    }

    public int getCount(){
        return count;
    }

    public void setNote(String value){
        note = value;
    }

    public String getNote(){
        return note;
    }

    public void setLatitude(String value){
        code = value;
    }

    public String getLatitude(){
        return code;
    }

    public void setZoom(String value){
        status = value;
    }

    public String getZoom(){
        return status;
    }

    public void setMapProvider(String value){
        code2 = value;
    }

    public String getMapProvider(){
        return code2;
    }

    /**
     * Replaces all tags; a null array leaves the list empty.
     */
    public void setTags(String[] values){
        tags.clear();
        if (values != null)
        for (int i = 0; i < values.length; i++){
            tags.add(values[i]);
        }
    }

    public void setLongitude(String value){
        label = value;
    }

    public String getLongitude(){
        return label;
    }

    public ArrayList<String> getTags(){
        return tags;
    }

    public void addOrder(Order order){
        orders.add(order);
    }

    /**
     * Throws for an index outside the list, including -1.
     */
    public Order getOrder(int index){
        return orders.get(index);
    }

    public ArrayList<Order> getOrders(){
        return orders;
    }

    @Override
    public String toString() {
        return to;
    }

    /**
     * Tests hasCard on each order and skips null entries; an empty list gives false.
     */
    public boolean hasCards(){
        if (orders != null){
            for (Order order : orders){
                if (order != null && order.hasCard()) return true;
            }
        }
        return false;
    }
}
