package com.torvaren.app.client.servicehelper;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What is done with an order where the screens' tests take no path: the refusals. */
@RunWith(RobolectricTestRunner.class)
public class OrderRequestsTest extends ServerTestBase {

    @Test
    public void aCardTheAccountDoesNotHoldPaysNothing() {
        AuthInfo auth = logIn();
        app.getSession().setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        app.getSession().setAddressAt(1, new AddressItem(2, "103", "Bolshoi Theatre"));
        run(dispatcher.requestOrder(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getSession(), null, false));
        run(dispatcher.requestOrdersState(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword()));
        String orderId = app.getResponse().getFares().get(0).getOrderId();

        run(dispatcher.payOrder(city().getVia(), auth.getCode(), auth.getLogin(), auth.getPassword(), orderId, "4111********1111"));
        assertFalse(app.getPayStatus().isSuccess());
        assertEquals("No such card", app.getPayStatus().getMessage());
    }

    @Test
    public void aWrongPasswordLeavesNoOrders() {
        logIn();
        run(dispatcher.requestOrdersState(city().getVia(), null, "79001234567", "bad"));
        assertTrue(app.getResponse().getFares().isEmpty());
        Bundle cancelled = run(dispatcher.cancelOrder(city().getVia(), null, "79001234567", "bad", "1"));
        assertFalse(cancelled.getBoolean("is_ok"));
        assertEquals("Wrong phone or password", cancelled.getString("error"));
    }
}
