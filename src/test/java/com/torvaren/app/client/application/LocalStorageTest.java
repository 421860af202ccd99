/*
 * Checks that the application's setters write through to LocalStorage and that a fresh onCreate
 * reads the same values back. Each test takes the Robolectric application in setUp and calls
 * setters such as saveAuthInfo, setProviders and selectCity. It then reads storage directly with
 * LocalStorage's static loaders, which take a city id where the data belongs to a city. The city
 * helper builds a Route with one tariff, so stored cities can be checked down to a tariff id.
 * Favourites and history are read back by city key, so selectCity runs before they are set.
 */
package com.torvaren.app.client.application;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.CardInfo;
import com.torvaren.app.client.data.other.Driver;
import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.data.other.Result;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.data.other.Order;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the app stores through its setters and reads back at its next start. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    private RutaxiOnlineApplication app;

    @Before
    public void setUp() {
        app = (RutaxiOnlineApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a city whose only tariff has id 7, the value checked after the stored cities are
     * loaded again.
     */
    private static Route city(String id, String title) {
        Route city = new Route();
        city.setId(id);
        city.setTitle(title);
        city.setUrl("127.0.0.1:1");
        Order tariff = new Order();
        tariff.setId(7);
        tariff.setTitle("Economy");
        city.addTariff(tariff);
        return city;
    }

    @Test
    public void accountAndCurrentCityAreRestoredAtTheNextStart() {
        app.saveAuthInfo(null, "79001234567", "1234");
        app.setProviders(new ArrayList<>(Arrays.asList(city("msk", "Moscow"), city("spb", "Saint Petersburg"))));
        // Selecting by key picks the second of the two cities, and the stored current city id is
        // that same key.
        app.selectCity("spb");

        Driver stored = LocalStorage.loadAccount(app);
        assertEquals("79001234567", stored.getLogin());
        assertEquals("1234", stored.getPassword());
        assertEquals("spb", LocalStorage.loadCurrentCityId(app));
        ArrayList<Route> cities = LocalStorage.loadCities(app);
        assertEquals(2, cities.size());
        assertEquals(7, cities.get(1).getTariff(0).getId());

        // Calling onCreate again makes the application read its state back from storage, as at the
        // next start of the app.
        app.onCreate();
        assertEquals("1234", app.getAuthInfo().getPassword());
        assertEquals("spb", app.getCityKey());
    }

    @Test
    public void clearAccountForgetsIt() {
        app.saveAuthInfo(null, "79001234567", "1234");
        // After clearAccount the in-memory account is null, while loadAccount still returns an
        // object whose login is null.
        app.clearAccount();
        assertNull(app.getAuthInfo());
        assertNull(LocalStorage.loadAccount(app).getLogin());
    }

    @Test
    public void favouritesHistoryAndCardsRoundTrip() {
        app.setProviders(new ArrayList<>(Arrays.asList(city("msk", "Moscow"))));
        app.selectCity("msk");
        app.setFavorites(new ArrayList<>(Arrays.asList(new Favorite(1, "5", "101", "Tverskaya street", "7", "2", "Home", "ring"))), new Bundle());
        Favorite favorite = LocalStorage.loadFavorites(app, "msk").get(0);
        assertEquals("5", favorite.getItemId());
        assertEquals("7", favorite.getHouse());
        assertEquals("2", favorite.getEntrance());
        assertEquals("Home", favorite.getTitle());

        Station order = new Station();
        order.setId("1001");
        order.setFrom("Tverskaya street, 7");
        order.setTo(new ArrayList<>(Arrays.asList("Bolshoi Theatre")));
        // The order carries its address as an AddressItem besides its from/to text, and the city's
        // address history then has exactly one entry.
        order.addAddress(new AddressItem(1, "101", "Tverskaya street", "7", ""));
        app.setHistory(new ArrayList<>(Arrays.asList(order)), new Bundle());
        Station storedOrder = LocalStorage.loadHistory(app, "msk").get(0);
        assertEquals("1001", storedOrder.getId());
        assertEquals("Tverskaya street", storedOrder.getAddresses().get(0).getName());
        assertEquals(1, LocalStorage.loadAddressHistory(app, "msk").size());

        // Cards arrive as a successful Result and are stored without a city key: loadCards takes
        // only the context.
        app.onCardsLoaded(new Result(true, new ArrayList<>(Arrays.asList(new CardInfo("4111********1111", "visa"))), null), true);
        CardInfo card = LocalStorage.loadCards(app).get(0);
        assertEquals("4111********1111", card.getNumber());
        assertEquals("visa", card.getType());
    }
}
