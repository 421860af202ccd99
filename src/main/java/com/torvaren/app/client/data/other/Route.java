/*
 * Describes a city: its service URL, phone prefix and length, currency, map centre and zoom, map
 * provider, phone numbers and tariffs. Tariffs are appended with addTariff and read back by
 * position, so a position follows insertion order. Session.isReadyToOrder uses its stored tariff
 * index with getTariff on the current city, so that index must match this list.
 */
package com.torvaren.app.client.data.other;

import java.util.ArrayList;

/**
 * index starts at -1; phones and tariffs are never null after construction.
 */
public class Route {
    private String id;
    private String url;
    private String title;
    private String phonePrefix;
    private String currency;
    /**
     * Coordinates and zoom are kept as the strings received, and nothing here parses them.
     */
    private String latitude;
    private String zoom;
    private String longitude;
    private int phoneLength;
    private int index;

    private String mapProvider;

    private ArrayList<String> phones;
    private ArrayList<Order> tariffs;

    public Route(){
        phones = new ArrayList<>();
        tariffs = new ArrayList<>();
        index = -1;
    }

    public void setId(String value){
        id = value;
    }

    public String getId(){
        return id;
    }

    public void setUrl(String value){
        url = value;
    }

    public String getUrl(){
        return url;
    }

    public void setTitle(String value){
        title = value;
    }

    public String getTitle(){
        return title;
    }

    public void setPhonePrefix(String value){
        phonePrefix = value;
    }

    public String getPhonePrefix(){
        return phonePrefix;
    }

    public void setPhoneLength(int value){
        phoneLength = value;
    }

    public int getPhoneLength(){
        return phoneLength;
    }

    public void setCurrency(String value){
        currency = value;
    }

    public String getCurrency(){
        return currency;
    }

    public void setLatitude(String value){
        latitude = value;
    }

    public String getLatitude(){
        return latitude;
    }

    public void setZoom(String value){
        zoom = value;
    }

    public String getZoom(){
        return zoom;
    }

    public void setMapProvider(String value){
        mapProvider = value;
    }

    public String getMapProvider(){
        return mapProvider;
    }

    /**
     * Replaces the whole list in place; a null array just empties it, so getPhones keeps returning
     * the same list object.
     */
    public void setPhones(String[] values){
        phones.clear();
        if (values != null)
        for (int i = 0; i < values.length; i++){
            phones.add(values[i]);
        }
    }

    public void setLongitude(String value){
        longitude = value;
    }

    public String getLongitude(){
        return longitude;
    }

    /**
     * Returns the live list, so a caller's changes affect this route.
     */
    public ArrayList<String> getPhones(){
        return phones;
    }

    /**
     * A null tariff is accepted; hasCards skips null entries.
     */
    public void addTariff(Order tariff){
        tariffs.add(tariff);
    }

    /**
     * position must be in 0..size-1, otherwise ArrayList.get throws IndexOutOfBoundsException,
     * including for -1.
     */
    public Order getTariff(int position){
        return tariffs.get(position);
    }

    /**
     * Returns the live list, so adding through it also changes what getTariff sees.
     */
    public ArrayList<Order> getTariffs(){
        return tariffs;
    }

    @Override
    public String toString() {
        // Null until setTitle is called.
        return title;
    }

    /**
     * Tests hasCard on each tariff and skips null entries; an empty list gives false.
     */
    public boolean hasCards(){
        if (tariffs != null){
            for (Order tariff : tariffs){
                if (tariff != null && tariff.hasCard()) return true;
            }
        }
        return false;
    }
}
