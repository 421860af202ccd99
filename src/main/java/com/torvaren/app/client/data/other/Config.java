package com.torvaren.app.client.data.other;

import java.util.ArrayList;

/**
 * The city's order settings from the server: the promo codes that an order may carry.
 */
public class Config {
    private ArrayList<String> promoCodes;

    public Config(ArrayList<String> promoCodes){
        this.promoCodes = promoCodes;
    }

    public ArrayList<String> getPromoCodes(){
        return promoCodes;
    }
}
