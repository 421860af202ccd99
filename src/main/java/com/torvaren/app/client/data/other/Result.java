/*
 * Outcome of a card list request: a success flag, the cards and a message that getErrorText
 * returns. All three are set only by the constructor.
 */
package com.torvaren.app.client.data.other;

import java.util.ArrayList;

public class Result {
    private boolean success = false;
    private ArrayList<CardInfo> items;
    private String message;

    public Result(boolean success, ArrayList<CardInfo> items, String message){
        this.success = success;
        this.items = items;
        this.message = message;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getErrorText(){
        return message;
    }


    public ArrayList<CardInfo> getCards(){
        return items;
    }
}
