package com.torvaren.app.client.data.other;

/**
 * A bound bank card: its masked number, which also identifies it to the server, and its type
 * ("visa", "maestro", "master_card", "mir" or another).
 */
public class CardInfo {
    private String number;
    private String type;

    public CardInfo(String number, String type){
        this.number = number;
        this.type = type;
    }

    public String getNumber(){
        return number;
    }

    public String getType(){
        return type;
    }
}
