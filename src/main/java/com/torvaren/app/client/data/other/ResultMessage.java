/*
 * Holds a success flag and a message set by the constructor; getErrorText returns that same
 * message whatever the flag.
 */
package com.torvaren.app.client.data.other;

public class ResultMessage {

    private boolean success = false;
    private String message;

    public ResultMessage(boolean success, String message){
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getErrorText(){
        return message;
    }
}
