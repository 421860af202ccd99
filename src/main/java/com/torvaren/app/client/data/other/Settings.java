package com.torvaren.app.client.data.other;

import android.text.TextUtils;
import android.util.Base64;

public class Settings {
    private String price;
    private String version;
    private String note;
    private int[] route;
    private boolean success = false;

    public void setPrice(String value){
        price = value;
    }

    public void setSuccess(boolean value){
        success = value;
    }

    public boolean isSuccess(){
        return success;
    }

    public String getPrice(){
        return price;
    }

    public void setVersion(String value){
        version = value;
    }

    public String getVersion(){
        return version;
    }

    /**
     * Null or blank input clears the note; other input is Base64-decoded with the default
     * charset.
     */
    public void decodeNote(String value){
        if (value != null && !TextUtils.isEmpty(value.trim())){
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            note = new String(bytes);
        }
        else{
            note = null;
        }
    }

    public String getNote(){
        return note;
    }

    /**
     * Stores the value as given, with no decoding.
     */
    public void setNote(String value){
        note = value;
    }

    /**
     * A single value with no "&" leaves the route unchanged; a null value throws. An unparseable
     * entry stays 0, e.g. "1&x&3" gives [1, 0, 3].
     */
    public void parseRoute(String value){
        String[] values = value.split("&");
        if (values.length > 1){
            route = new int[values.length];
            for (int i = 0; i < values.length; i++){
                try {
                    route[i] = Integer.parseInt(values[i]);
                }
                catch (Exception ex){
                }
            }
        }
    }

    public int[] getRoute(){
        return route;
    }
}
