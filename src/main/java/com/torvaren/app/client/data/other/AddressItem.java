package com.torvaren.app.client.data.other;

import android.content.Context;
import android.text.TextUtils;

import com.torvaren.rto.R;

/**
 * Kind 1 is formatted with label and number; every other kind shows only the label.
 */
public class AddressItem {
    private int kind;
    private String title;
    private String number;
    private String extra;
    private String label;

    public AddressItem(int kind, String title, String label){
        this.kind = kind;
        this.title = title;
        this.label = label;
    }

    public AddressItem(int kind, String title, String label, String number, String extra){
        this(kind, title, label);
        this.number = number;
        this.extra = extra;
    }

    private String formatExtra(Context context) {
        String result = "";
        // Null or empty extra yields "" so the expanded form ends with a trailing space.
        if (TextUtils.isEmpty(extra)) return result;
        // A digits-only extra gets the localized prefix, e.g. "12" becomes prefix + "12"; other
        // text is shown as is.
        if (TextUtils.isDigitsOnly(extra)) {
            result = context.getString(R.string.address_info_01);
            result+= extra;
        }
        else {
            result = extra;
        }
        return result;
    }

    public String getTitle(){
        return title;
    }

    public String format(Context context, boolean expanded){
        if (kind == 1 && expanded) {
            return context.getString(R.string.address_info_07) + label + context.getString(R.string.address_info_08) + number + " " + formatExtra(context);
        }
        else if (kind == 1){
            return context.getString(R.string.address_info_07) + label + context.getString(R.string.address_info_08) + number;
        }
        else {
            return label;
        }
    }

    public int getKind(){
        return kind;
    }

    public String getNumber(){
        return number;
    }

    public String getExtra(){
        return extra;
    }

    public String getLabel(){
        return label;
    }


    @Override
    public boolean equals(Object o){
        if (!(o instanceof AddressItem)) return false;
        AddressItem other = (AddressItem) o;
        return TextUtils.equals(title, other.title) && TextUtils.equals(number, other.number);
    }
}
