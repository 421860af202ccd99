/*
 * Holds a numbered document whose text arrives Base64-encoded; decodeContent decodes it once and
 * getContent returns the stored text.
 */
package com.torvaren.app.client.data.other;

import android.util.Base64;

public class Document {
    private int id;
    private String name;
    private String content;

    public void setId(int value){
        id = value;
    }

    public int getId(){
        return id;
    }

    public void setName(String value){
        name = value;
    }

    public String getName(){
        return name;
    }

    public void decodeContent(String value){
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException; the String
        // constructor uses the platform default charset.
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        content = new String(bytes);
    }

    public String getContent(){
        return content;
    }
}
