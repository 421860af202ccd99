package com.torvaren.app.client.data.other;

import java.util.ArrayList;

public class Station {
    private String code;
    private String name;
    private String street;
    private String region;
    private String city;
    private String country;
    private ArrayList<String> lines;
    private ArrayList<AddressItem> addresses;
    private int index;

    /**
     * Only addresses is created here; lines stays null until setLines.
     */
    public Station(){
        addresses = new ArrayList<>();
    }

    public void setCode(String value){
        code = value;
    }

    public String getCode(){
        return code;
    }

    public void setName(String value){
        name = value;
    }

    public String getName(){
        return name;
    }

    public void setStreet(String value){
        street = value;
    }

    public String getStreet(){
        return street;
    }

    public void setRegion(String value){
        region = value;
    }

    public String getRegion(){
        return region;
    }

    public void setCity(String value){
        city = value;
    }

    public String getCity(){
        return city;
    }

    public void setCountry(String value){
        country = value;
    }

    public String getCountry(){
        return country;
    }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public void setLines(ArrayList<String> items){
        lines = items;
    }

    public ArrayList<String> getLines(){
        return lines;
    }

    public void addAddress(AddressItem value){
        addresses.add(value);
    }

    public ArrayList<AddressItem> getAddresses(){
        return addresses;
    }

    public void setIndex(int value){
        index = value;
    }

    public int getIndex(){
        return index;
    }
}
