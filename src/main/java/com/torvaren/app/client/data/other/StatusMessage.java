/*
 * Carries a success flag and a message, both given to the constructor and exposed unchanged
 * through read-only getters.
 */
package com.torvaren.app.client.data.other;

public class StatusMessage {

    private boolean success = false;
    private String message;

    public StatusMessage(boolean success, String message){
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
