package com.torvaren.app.client.servicehelper;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.OrderItem;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.data.other.Station;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The price, the order and what is done with it afterwards. */
@RunWith(RobolectricTestRunner.class)
public class OrderRequestsTest extends ServerTestBase {

    private AuthInfo auth;

    private Session route() {
        auth = logIn();
        Session session = app.getSession();
        session.setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        session.setAddressAt(1, new AddressItem(2, "103", "Bolshoi Theatre"));
        return session;
    }

    private String placeOrder() {
        run(dispatcher.requestOrder(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getSession(), null, false));
        run(dispatcher.requestOrdersState(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword()));
        return app.getResponse().getFares().get(0).getOrderId();
    }

    @Test
    public void priceOfTheRouteReachesTheSession() {
        Session session = route();
        run(dispatcher.requestPrice(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), session, null, false));
        assertTrue(app.getLocationInfoValue().isEnabled());
        assertEquals(400, session.getPrice());
        assertNull(session.getPriceNote());
    }

    @Test
    public void priceOfAnUnknownTariffKeepsTheServersError() {
        Session session = route();
        session.setIndexes(99, 0);
        run(dispatcher.requestPrice(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), session, null, false));
        assertEquals(-2, session.getPrice());
        assertEquals("No such tariff", session.getPriceError());
    }

    @Test
    public void anOrderIsSentPolledAndCancelledIntoTheHistory() {
        route();
        String orderId = placeOrder();
        assertTrue(app.getOrderResult().getBoolean("is_ok"));
        OrderItem order = app.getResponse().getFares().get(0);
        assertEquals("Tverskaya street, 7", order.getAddressFrom());
        assertEquals("400", order.getPrice());

        run(dispatcher.cancelOrder(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), orderId));
        assertTrue(app.getCancelOrderResult().getBoolean("is_ok"));
        run(dispatcher.requestOrdersState(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword()));
        assertTrue(app.getResponse().getFares().isEmpty());

        run(dispatcher.requestHistory(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), false));
        Station done = app.getStations().get(0);
        assertEquals(orderId, done.getName());
        assertEquals("cancelled", done.getRegion());
        assertEquals(2, done.getAddresses().size());
    }

    @Test
    public void locationTipsRatingAndPaymentOfAnOrder() {
        route();
        String orderId = placeOrder();
        run(dispatcher.sendLocation(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), orderId, "55.76", "37.61"));
        assertTrue(app.getSendLocationStatus().isSuccess());
        run(dispatcher.sendTips(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), orderId, "50"));
        assertTrue(app.getSendTipsStatus().isSuccess());
        Bundle rating = run(dispatcher.requestCount(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), orderId, "fine", 5));
        assertTrue(rating.getBoolean("is_ok"));

        run(dispatcher.payOrder(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), orderId, "4111********1111"));
        assertFalse(app.getPayStatus().isSuccess());
        assertEquals("No such card", app.getPayStatus().getMessage());
    }

    @Test
    public void aWrongPasswordLeavesNoOrders() {
        route();
        run(dispatcher.requestOrdersState(city().getVia(), null, "79001234567", "bad"));
        assertTrue(app.getResponse().getFares().isEmpty());
        Bundle cancelled = run(dispatcher.cancelOrder(city().getVia(), null, "79001234567", "bad", "1"));
        assertFalse(cancelled.getBoolean("is_ok"));
        assertEquals("Wrong phone or password", cancelled.getString("error"));
    }
}
