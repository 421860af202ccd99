package com.torvaren.app.client.data.other;

/**
 * Reply to a request to add a card: the page where the card is entered, or an error text.
 */
public class AddCardResult {
    private boolean success;
    private String url;
    private String errorText;

    public AddCardResult(boolean success, String url, String errorText){
        this.success = success;
        this.url = url;
        this.errorText = errorText;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getUrl(){
        return url;
    }

    public String getErrorText(){
        return errorText;
    }
}
