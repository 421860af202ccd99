package com.torvaren.app.client.data.model;

import android.content.Context;

import com.torvaren.app.client.data.other.AddressItem;

/**
 * One stop of the current order's route: a route point of the session, shown as the main screen
 * shows it, with its house for the delivery form.
 */
public class RouteStop {
    private final AddressItem point;

    public RouteStop(AddressItem point) {
        this.point = point;
    }

    public String getAddressText(Context context, boolean expanded) {
        return point.format(context, expanded);
    }

    public String getHouse() {
        return point.getHouse();
    }
}
