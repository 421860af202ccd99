package com.torvaren.app.client.data.other;

import java.util.ArrayList;

/**
 * The no-argument form leaves orders and message null and success false.
 */
public class Response {
    private boolean success = false;
    private ArrayList<OrderItem> orders;
    private String message;

    public Response(){

    }

    public Response(boolean success, ArrayList<OrderItem> orders, String message){
        this.success = success;
        this.orders = orders;
        this.message = message;
    }

    public ArrayList<OrderItem> getOrders(){
        return orders;
    }
}
