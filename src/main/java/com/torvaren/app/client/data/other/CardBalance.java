package com.torvaren.app.client.data.other;

/**
 * One corporate account and its balance, as the corporate balance reply lists them.
 */
public class CardBalance {
    private String account;
    private String value;

    public CardBalance(String account, String value){
        this.account = account;
        this.value = value;
    }

    public String getAccount(){
        return account;
    }

    public String getValue(){
        return value;
    }
}
