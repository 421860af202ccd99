package com.torvaren.app.client.data.other;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The route read from an rto:// link (object, title, house and entrance of the start, object,
 * title and house of the destination, a comment and the link's source), handed on from the
 * splash screen to the order screen.
 */
public class DeepLinksParameters implements Parcelable {
    private final String[] values;

    public DeepLinksParameters(String ob1, String title1, String h1, String e1,
                               String ob2, String title2, String h2,
                               String com, String src) {
        values = new String[] { ob1, title1, h1, e1, ob2, title2, h2, com, src };
    }

    /** The link's start (0) or destination (1) as a route point, a street where a house is given; null where the link names none. */
    public AddressItem getPoint(int index) {
        String id = values[index == 0 ? 0 : 4];
        String house = values[index == 0 ? 2 : 6];
        if (TextUtils.isEmpty(id))
            return null;
        return new AddressItem(TextUtils.isEmpty(house) ? 2 : 1, id, values[index == 0 ? 1 : 5], house, index == 0 ? values[3] : null);
    }

    public String getComment() {
        return values[7];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(values);
    }

    public static final Creator<DeepLinksParameters> CREATOR = new Creator<DeepLinksParameters>() {
        @Override
        public DeepLinksParameters createFromParcel(Parcel in) {
            String[] v = in.createStringArray();
            return new DeepLinksParameters(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
        }

        @Override
        public DeepLinksParameters[] newArray(int size) {
            return new DeepLinksParameters[size];
        }
    };
}
