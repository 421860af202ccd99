package com.torvaren.app.client.data.model;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.AddressItem;

import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The order being built: its route stops are the session's chosen route points, and the delivery
 * details entered for it are kept here.
 */
@Singleton
public class OrderInfo {
    private Order order;

    @Inject
    public OrderInfo() {
    }

    public ArrayList<RouteStop> getRouteStops() {
        ArrayList<RouteStop> stops = new ArrayList<>();
        for (AddressItem point : RutaxiOnlineApplication.getInstance().getSession().getPoints())
            if (point != null)
                stops.add(new RouteStop(point));
        return stops;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }
}
