package com.torvaren.app.client.data.other;

import java.util.ArrayList;

/**
 * The no-argument form leaves fares and message null and success false.
 */
public class Response {
    private boolean success = false;
    private ArrayList<OrderItem> fares;
    private String message;

    public Response(){

    }

    public Response(boolean success, ArrayList<OrderItem> fares, String message){
        this.success = success;
        this.fares = fares;
        this.message = message;
    }

    public ArrayList<OrderItem> getFares(){
        return fares;
    }
}
