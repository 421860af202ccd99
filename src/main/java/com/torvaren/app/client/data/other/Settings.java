package com.torvaren.app.client.data.other;

import android.text.TextUtils;
import android.util.Base64;

public class Settings {
    private String server;
    private String version;
    private String token;
    private int[] zones;
    private boolean enabled = false;

    public void setServer(String value){
        server = value;
    }

    public void setEnabled(boolean value){
        enabled = value;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public String getServer(){
        return server;
    }

    public void setVersion(String value){
        version = value;
    }

    public String getVersion(){
        return version;
    }

    /**
     * Null or blank input clears the token; other input is Base64-decoded with the default
     * charset.
     */
    public void setToken(String value){
        if (value != null && !TextUtils.isEmpty(value.trim())){
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            token = new String(bytes);
        }
        else{
            token = null;
        }
    }

    public String getToken(){
        return token;
    }

    /**
     * Stores the value as given, with no decoding.
     */
    public void setTokenValue(String value){
        token = value;
    }

    /**
     * A single value with no "&" leaves zones unchanged; a null value throws. An unparseable entry
     * stays 0, e.g. "1&x&3" gives [1, 0, 3].
     */
    public void parseZones(String value){
        String[] values = value.split("&");
        if (values.length > 1){
            zones = new int[values.length];
            for (int i = 0; i < values.length; i++){
                try {
                    zones[i] = Integer.parseInt(values[i]);
                }
                catch (Exception ex){
                }
            }
        }
    }

    public int[] getZones(){
        return zones;
    }
}
