/*
 * Checks the city list and city-scoped requests, both through RequestDispatcher and by sending
 * intents to WorkJobIntentService with send(). The server's data holds two cities. Selecting one
 * sets the application's city and gives the session that city's first tariff id. send() fills the
 * extras the service reads, runs the queued job and returns what the ResultReceiver got. Tests
 * that need a city call logIn first, which selects msk.
 */
package com.torvaren.app.client.servicehelper;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.service.WorkJobIntentService;
import com.torvaren.stub.JobHost;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The city list and the requests to a city's host. */
@RunWith(RobolectricTestRunner.class)
public class CityRequestsTest extends ServerTestBase {

    @Test
    public void citiesWithBrandsFillTheCityListAndSelectCityPicksOne() {
        // requestCities(true) delivers a reply and fills the application's city list from the
        // server.
        assertNotNull(run(dispatcher.requestCities(true)));
        ArrayList<Route> cities = app.getCities();
        assertEquals(2, cities.size());
        // a city not in the list selects nothing
        app.selectCity("nowhere");
        assertNull(app.getCity());
        app.selectCity("spb");
        assertEquals("Saint Petersburg", app.getCity().getTitle());
        // The city's URL is the server's host, so later city requests in these tests reach the
        // same server.
        assertEquals(server.getHost(), app.getCity().getUrl());
        assertEquals(3, app.getCity().getTariff(0).getId());
        // Selecting the city gives the session the first tariff's id, 3.
        assertEquals(3, app.getSession().getTariffId());
        // a cleared order has no tariff and is not ready
        app.getSession().resetOrder();
        assertFalse(app.getSession().isReadyToOrder());
    }

    @Test
    public void noServerKeepsTheStoredCities() {
        // The first call stores the two cities. After the server stops, the second call changes
        // nothing, and the list still has two.
        run(dispatcher.requestCities(false));
        server.stop();
        run(dispatcher.requestCities(false));
        assertEquals(2, app.getCities().size());
    }

    @Test
    public void plainCityListThroughTheService() {
        Bundle reply = send(WorkJobIntentService.ACTION_GET_CITIES, "t=cities", null, null);
        assertNotNull(reply);
        assertEquals(2, app.getCities().size());
    }

    @Test
    public void promoCodesAndCityBrandThroughTheService() {
        logIn();
        assertTrue(app.getConfig().getPromoCodes().isEmpty());
        Bundle reply = send(WorkJobIntentService.ACTION_GET_PROMO_CODES, null, city().getUrl(), "msk");
        assertTrue(reply.getBoolean("is_ok"));
        // Promo codes are empty after login and are filled from the reply to this action.
        assertEquals("[WELCOME, NIGHT]", app.getConfig().getPromoCodes().toString());

        reply = send(WorkJobIntentService.ACTION_GET_CITY_BRAND, "t=brands&a=city", city().getUrl(), "msk");
        assertTrue(reply.getBoolean("is_ok"));
    }

    @Test
    public void favouriteEditAndDeviceGeocodingThroughTheService() {
        logIn();
        // The server has no address with item 1 for this account and answers with an error text.
        Bundle reply = send(WorkJobIntentService.ACTION_EDIT_FAVORITE, "t=8&l=79001234567&p=1234&i=1", city().getUrl(), "msk");
        assertFalse(reply.getBoolean("is_ok"));
        assertEquals("No such address", reply.getString("error"));

        // The platform geocoder finds nothing here: the reply echoes the point with no address.
        Intent intent = new Intent(app, WorkJobIntentService.class).setAction(WorkJobIntentService.ACTION_GEOCODING)
                .putExtra(WorkJobIntentService.LAT1E, 55751244).putExtra(WorkJobIntentService.LON1E, 37618423);
        WorkJobIntentService.startWork(app, intent);
        JobHost.runAll();
        // The latitude comes back as the string form of the integer sent in LAT1E.
        assertEquals("55751244", app.getReverseGeocodeResult().getString("result_lat"));
        assertNull(app.getReverseGeocodeResult().getString("result_text"));
    }

    private Bundle send(String action, String request, String domain, String cityId) {
        final Bundle[] reply = new Bundle[1];
        Intent intent = new Intent(app, WorkJobIntentService.class).setAction(action)
                .putExtra(WorkJobIntentService.REQUEST, request)
                .putExtra(WorkJobIntentService.DOMAIN, domain)
                .putExtra(WorkJobIntentService.PARAM_CITY_ID, cityId)
                .putExtra(WorkJobIntentService.STATUS_RECEIVER, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // A null result becomes an empty Bundle, so callers can read it without a
                        // null check. reply[0] stays null only if no result arrives at all.
                        reply[0] = resultData == null ? new Bundle() : resultData;
                    }
                });
        WorkJobIntentService.startWork(app, intent);
        JobHost.runAll();
        return reply[0];
    }
}
