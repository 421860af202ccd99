/*
 * Stores one order's text fields unchanged and turns the coordinate, pay and tips strings into
 * numbers once, in the constructor; the getters only read these results, so nothing is re-parsed
 * later.
 */
package com.torvaren.app.client.data.other;

import android.content.Context;
import android.text.TextUtils;

/**
 * Order row built from raw strings; coordinates and the pay and tips states are parsed leniently so bad
 * input never throws out of the constructor.
 */
public class OrderItem {

    private String orderId;

    private String addressFrom;

    private String addressTo;

    private String price;

    private String stateText;

    private int status;

    private String driverPhone;

    private boolean hasCoordinates = false;

    private double carLongitude;
    private double carLatitude;

    private double clientLongitude;
    private double clientLatitude;

    private int payState;

    private int tipsState;

    private Context context;

    /**
     * Takes every field except status as a string; orderId, addresses, price, state text and phone
     * are kept exactly as given, including null.
     */
    public OrderItem(Context context, String orderId, String addressFrom, String addressTo, String price, String stateText, String driverPhone, int status,
                     String clientLongitude, String clientLatitude, String carLongitude, String carLatitude, String payState, String tipsState){
        this.context = context;
        this.orderId = orderId;
        this.addressFrom = addressFrom;
        this.addressTo = addressTo;
        this.price = price;
        this.stateText = stateText;
        this.driverPhone = driverPhone;
        // status arrives already as an int, so unlike payState and tipsState it needs no parsing.
        this.status = status;

        // Coordinates are taken only as a set of four: if any string is null or empty, none are
        // parsed, all four doubles stay 0.0 and hasCoordinates stays false.
        boolean hasCoords = ! TextUtils.isEmpty(carLongitude) && ! TextUtils.isEmpty(carLatitude) &&
                            ! TextUtils.isEmpty(clientLongitude) && ! TextUtils.isEmpty(clientLatitude);
        if(hasCoords) {
            try {
                this.carLongitude = Double.parseDouble(carLongitude);
                this.carLatitude = Double.parseDouble(carLatitude);

                this.clientLongitude = Double.parseDouble(clientLongitude);
                this.clientLatitude = Double.parseDouble(clientLatitude);

                // Set last so it is true only when all four parses succeed; if, say, carLatitude
                // is "abc", the exception skips this line, though carLongitude may already hold
                // its parsed value.
                hasCoordinates = true;
            } catch(Exception e){}
        }

        // Empty or non-numeric payState leaves the field at zero, e.g. "4.5" fails integer parsing
        // and gives 0.
        if (! TextUtils.isEmpty(payState)){
            try {
                this.payState = Integer.parseInt(payState);
            } catch (Exception e) {}
        }

        // Same rule as payState: empty or unparsable input leaves tipsState at zero.
        if (! TextUtils.isEmpty(tipsState)){
            try {
                this.tipsState = Integer.parseInt(tipsState);
            } catch (Exception e) {}
        }
    }

    public String getOrderId(){
        return orderId;
    }

    public String getAddressFrom(){
        return addressFrom;
    }

    public String getAddressTo(){
        return addressTo;
    }

    public String getPrice(){
        return price;
    }

    public String getStateText(){
        return stateText;
    }

    public String getDriverPhone(){
        return driverPhone;
    }

    public int getStatus(){
        return status;
    }

    /**
     * Each coordinate getter returns the stored double, which is 0.0 when its string was missing
     * or parsing stopped before reaching it.
     */
    public double getClientLongitude(){ return clientLongitude; }

    public double getClientLatitude(){ return clientLatitude; }

    public double getCarLongitude(){ return carLongitude; }

    public double getCarLatitude(){ return carLatitude; }

    public int getPayState(){
        return payState;
    }

    public int getTipsState(){
        return tipsState;
    }

}
