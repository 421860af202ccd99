package com.torvaren.app.client.data.other;

import android.content.Context;
import android.text.TextUtils;

import com.torvaren.rto.R;

/**
 * Kind 1 is formatted with name and house; every other kind shows only the name.
 */
public class AddressItem {
    private int kind;
    private String objectId;
    private String house;
    private String entrance;
    private String name;

    public AddressItem(int kind, String objectId, String name){
        this.kind = kind;
        this.objectId = objectId;
        this.name = name;
    }

    public AddressItem(int kind, String objectId, String name, String house, String entrance){
        this(kind, objectId, name);
        this.house = house;
        this.entrance = entrance;
    }

    private String formatEntrance(Context context) {
        String result = "";
        // Null or empty entrance yields "" so the expanded form ends with a trailing space.
        if (TextUtils.isEmpty(entrance)) return result;
        // A digits-only entrance gets the localized prefix, e.g. "12" becomes prefix + "12"; other
        // text is shown as is.
        if (TextUtils.isDigitsOnly(entrance)) {
            result = context.getString(R.string.address_info_01);
            result+= entrance;
        }
        else {
            result = entrance;
        }
        return result;
    }

    public String getObjectId(){
        return objectId;
    }

    public String format(Context context, boolean expanded){
        if (kind == 1 && expanded) {
            return context.getString(R.string.address_info_07) + name + context.getString(R.string.address_info_08) + house + " " + formatEntrance(context);
        }
        else if (kind == 1){
            return context.getString(R.string.address_info_07) + name + context.getString(R.string.address_info_08) + house;
        }
        else {
            return name;
        }
    }

    public int getKind(){
        return kind;
    }

    public String getHouse(){
        return house;
    }

    public String getEntrance(){
        return entrance;
    }

    public String getName(){
        return name;
    }


    @Override
    public boolean equals(Object o){
        if (!(o instanceof AddressItem)) return false;
        AddressItem other = (AddressItem) o;
        return TextUtils.equals(objectId, other.objectId) && TextUtils.equals(house, other.house);
    }
}
