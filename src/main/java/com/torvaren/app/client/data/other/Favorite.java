package com.torvaren.app.client.data.other;

import android.content.Context;

/**
 * A saved address of the account: its kind (1 a street with a house, others a named object), the
 * server's id of the favourite (null until it is added) and of the address object, the house and
 * entrance, and the title and comment the user gave it.
 */
public class Favorite {
    private int addressType;
    private String itemId;
    private String objectId;
    private String name;
    private String house;
    private String entrance;
    private String title;
    private String comment;

    public Favorite(int addressType, String itemId, String objectId, String name, String house, String entrance, String title, String comment){
        this.addressType = addressType;
        this.itemId = itemId;
        this.objectId = objectId;
        this.name = name;
        this.house = house;
        this.entrance = entrance;
        this.title = title;
        this.comment = comment;
    }

    public String format(Context context, boolean expanded){
        return new AddressItem(addressType, objectId, name, house, entrance).format(context, expanded);
    }

    public int getAddressType(){
        return addressType;
    }

    public String getItemId(){
        return itemId;
    }

    public String getObjectId(){
        return objectId;
    }

    public String getName(){
        return name;
    }

    public String getHouse(){
        return house;
    }

    public String getEntrance(){
        return entrance;
    }

    public String getTitle(){
        return title;
    }

    public String getComment(){
        return comment;
    }
}
