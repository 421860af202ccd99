package com.torvaren.app.client.data.other;

import android.content.Context;
import android.text.TextUtils;

/**
 * Order row built from raw strings; coordinates and rating fields are parsed leniently so bad
 * input never throws out of the constructor.
 */
public class OrderItem {

    private String orderId;

    private String orderDate;

    private String pickupAddress;

    private String dropoffAddress;

    private String driverName;

    private int priceCode;

    private String status;

    private boolean hasCoordinates = false;

    private double startLongitude;
    private double startLatitude;

    private double endLongitude;
    private double endLatitude;

    private int rating;

    private int ratingCount;

    private Context context;

    public OrderItem(Context context, String orderId, String orderDate, String pickupAddress, String dropoffAddress, String driverName, String status, int priceCode,
                     String endLongitude, String endLatitude, String startLongitude, String startLatitude, String rating, String ratingCount){
        this.context = context;
        this.orderId = orderId;
        this.orderDate = orderDate;
        this.pickupAddress = pickupAddress;
        this.dropoffAddress = dropoffAddress;
        this.driverName = driverName;
        this.status = status;
        this.priceCode = priceCode;

        // Coordinates count only as a full set of four; one empty value leaves all four at zero
        // and hasCoordinates false.
        boolean hasCoords = ! TextUtils.isEmpty(startLongitude) && ! TextUtils.isEmpty(startLatitude) &&
                            ! TextUtils.isEmpty(endLongitude) && ! TextUtils.isEmpty(endLatitude);
        if(hasCoords) {
            // If any parse fails, hasCoordinates stays false, but doubles parsed before the
            // failure keep their values, so check hasCoordinates before using them.
            try {
                this.startLongitude = Double.parseDouble(startLongitude);
                this.startLatitude = Double.parseDouble(startLatitude);

                this.endLongitude = Double.parseDouble(endLongitude);
                this.endLatitude = Double.parseDouble(endLatitude);

                hasCoordinates = true;
            } catch(Exception e){}
        }

        // Empty or non-numeric rating leaves the field at zero, e.g. "4.5" fails integer parsing
        // and gives 0.
        if (! TextUtils.isEmpty(rating)){
            try {
                this.rating = Integer.parseInt(rating);
            } catch (Exception e) {}
        }

        // Same rule as rating: empty or unparsable input leaves ratingCount at zero.
        if (! TextUtils.isEmpty(ratingCount)){
            try {
                this.ratingCount = Integer.parseInt(ratingCount);
            } catch (Exception e) {}
        }
    }

    public String getOrderId(){
        return orderId;
    }

    public String getOrderDate(){
        return orderDate;
    }

    public String getPickupAddress(){
        return pickupAddress;
    }

    public String getDropoffAddress(){
        return dropoffAddress;
    }

    public String getDriverName(){
        return driverName;
    }

    public String getStatus(){
        return status;
    }

    public int getPriceCode(){
        return priceCode;
    }

    /**
     * These return zero unless all four coordinates parsed.
     */
    public double getEndLongitude(){ return endLongitude; }

    public double getEndLatitude(){ return endLatitude; }

    public double getStartLongitude(){ return startLongitude; }

    public double getStartLatitude(){ return startLatitude; }

    public int getRating(){
        return rating;
    }

    public int getRatingCount(){
        return ratingCount;
    }

}
