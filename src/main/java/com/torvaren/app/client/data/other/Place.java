/*
 * A named place with an id and a numeric kind; getKindLabel turns the kind into a localized label.
 */
package com.torvaren.app.client.data.other;

import android.content.Context;

import com.torvaren.rto.R;

public class Place {
    private String id;
    private String name;
    private int kind;

    public Place(String id, int kind, String name){
        this.id = id;
        this.name = name;
        this.kind = kind;
    }

    public String getId(){
        return id;
    }

    /**
     * Kinds 1, 2, 3 and 1001 each have their own string resource; any other kind, for example 0 or
     * 4, falls back to address_info_09.
     */
    public String getKindLabel(Context context){
        return context.getString(
                        (kind == 1) ? R.string.address_info_02 :
                        (kind == 2) ? R.string.address_info_03 :
                        (kind == 3) ? R.string.address_info_04 :
                        (kind == 1001) ? R.string.address_info_05 : R.string.address_info_09);
    }

    /**
     * Only the kind can change after construction; a new kind changes the label that getKindLabel
     * returns next.
     */
    public void setKind(int kind){
        this.kind = kind;
    }

    public int getKind(){
        return kind;
    }

    public String getName(){
        return name;
    }

    @Override
    public String toString(){
        return name;
    }
}
