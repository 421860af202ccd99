/*
 * Checks order requests that are refused or that carry reserved characters, against the server
 * fixture. The first test places an order from two session addresses, takes its id from the orders
 * state and tries to pay with a card. The second restarts the server with its data edited so one
 * account's password holds &, + and a space. It then checks that cancel works with that password
 * and that an address name with & arrives whole. The third shows a bad password getting no orders
 * and a failed cancel.
 */
package com.torvaren.app.client.servicehelper;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;

import com.torvaren.stub.TaxiServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What is done with an order where the screens' tests take no path: the refusals, and values with reserved characters. */
@RunWith(RobolectricTestRunner.class)
public class OrderRequestsTest extends ServerTestBase {

    @Test
    public void aCardTheAccountDoesNotHoldPaysNothing() {
        AuthInfo auth = logIn();
        app.getSession().setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        app.getSession().setAddressAt(1, new AddressItem(2, "103", "Bolshoi Theatre"));
        run(dispatcher.requestOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getSession(), null, false));
        run(dispatcher.requestOrdersState(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword()));
        // The order id is not known in advance; it comes from the orders state after the order is
        // placed.
        String orderId = app.getOrdersState().getOrders().get(0).getOrderId();

        run(dispatcher.payOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), orderId, "4111********1111"));
        assertFalse(app.getPayStatus().isSuccess());
        // The account holds no such card, so the payment status fails with the server's message.
        assertEquals("No such card", app.getPayStatus().getMessage());
    }

    @Test
    public void reservedCharactersInThePasswordAndTheRouteReachTheServerWhole() throws Exception {
        server.stop();
        String data = new String(TaxiServer.class.getResourceAsStream("taxi-data.txt").readAllBytes(), StandardCharsets.UTF_8);
        // Port 0 picks a free port. The central host property is set again because the new server
        // has a new host.
        server = new TaxiServer(0, new ByteArrayInputStream(data.replace("password=4321", "password=4&3+2 1").getBytes(StandardCharsets.UTF_8)));
        System.setProperty("rto.central.host", server.getHost());
        app.saveAuthInfo(null, "79007654321", "4&3+2 1");
        // The cities are loaded again so that msk's URL points at the new server.
        run(dispatcher.requestCities(true));
        app.selectCity("msk");
        AuthInfo auth = app.getAuthInfo();
        assertTrue(run(dispatcher.cancelOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), "501")).getBoolean("is_ok"));

        app.getSession().setAddressAt(0, new AddressItem(1001, "Home & work", "Home"));
        app.getSession().setAddressAt(1, new AddressItem(2, "103", "Bolshoi Theatre"));
        // a point with no house is still the same point
        assertEquals(new AddressItem(2, "103", "Bolshoi Theatre"), app.getSession().getPoint(1));
        run(dispatcher.requestOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getSession(), null, false));
        // The order just placed is read at position 2 of this account's list on the server.
        Map<String, String> order = server.ordersOf(auth.getLogin()).get(2);
        // The & in the address name arrives unsplit in the from field.
        assertEquals("Home & work", order.get("from"));
        assertEquals("Bolshoi Theatre", order.get("to"));
    }

    @Test
    public void aWrongPasswordLeavesNoOrders() {
        logIn();
        // With a bad password the orders state holds no orders, and cancel fails with the server's
        // error text.
        run(dispatcher.requestOrdersState(city().getUrl(), null, "79001234567", "bad"));
        assertTrue(app.getOrdersState().getOrders().isEmpty());
        Bundle cancelled = run(dispatcher.cancelOrder(city().getUrl(), null, "79001234567", "bad", "1"));
        assertFalse(cancelled.getBoolean("is_ok"));
        assertEquals("Wrong phone or password", cancelled.getString("error"));
    }
}
