/*
 * Pairs a success flag with a message text; both are set once by the constructor and read back
 * through getters.
 */
package com.torvaren.app.client.data.other;

public class ErrorMessage {

    private boolean success = false;
    private String message;

    public ErrorMessage(boolean success, String message){
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getMessage(){
        return message;
    }
}
