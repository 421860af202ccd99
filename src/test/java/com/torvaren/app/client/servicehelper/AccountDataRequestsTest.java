/*
 * Runs the favourite requests of RequestDispatcher against the server fixture and reads the
 * results from the application, where each request leaves its reply. The first test goes add,
 * list, update, list, delete, list in that order, because update and delete need the item id that
 * only a listing returns. The second shows that a bad password brings an error reply and leaves
 * the favourites empty.
 */
package com.torvaren.app.client.servicehelper;

import static org.junit.Assert.*;

import android.os.Bundle;

import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Favorite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites of the logged-in account. */
@RunWith(RobolectricTestRunner.class)
public class AccountDataRequestsTest extends ServerTestBase {

    @Test
    public void favouritesAreAddedEditedListedAndDeleted() {
        AuthInfo auth = logIn();
        String via = city().getUrl();
        run(dispatcher.requestFavorites(via, auth.getCode(), auth.getLogin(), auth.getPassword()));
        assertTrue(app.getFavorites().isEmpty());

        // The new favourite has no item id; one is read back after the next listing.
        Favorite home = new Favorite(1, null, "101", "Tverskaya street", "7", "2", "Home", "ring twice");
        run(dispatcher.addFavorite(via, auth.getCode(), auth.getLogin(), auth.getPassword(), home));
        assertTrue(app.getAddFavoriteResult().getBoolean("is_ok"));
        run(dispatcher.requestFavorites(via, auth.getCode(), auth.getLogin(), auth.getPassword()));
        Favorite stored = app.getFavorites().get(0);
        assertEquals(1, stored.getAddressType());
        assertEquals("7", stored.getHouse());
        assertEquals("ring twice", stored.getComment());
        assertEquals("Home", stored.getTitle());

        // Reusing the stored item id makes this an update of the same entry, which the next
        // listing shows with the new object id and title.
        Favorite moved = new Favorite(1, stored.getItemId(), "102", "Arbat street", "10", "", "Work", "");
        run(dispatcher.updateFavorite(via, auth.getCode(), auth.getLogin(), auth.getPassword(), moved));
        assertTrue(app.getUpdateFavoriteResult().getBoolean("is_ok"));
        run(dispatcher.requestFavorites(via, auth.getCode(), auth.getLogin(), auth.getPassword()));
        assertEquals("102", app.getFavorites().get(0).getObjectId());
        assertEquals("Work", app.getFavorites().get(0).getTitle());

        run(dispatcher.deleteFavorite(via, auth.getCode(), auth.getLogin(), auth.getPassword(), app.getFavorites().get(0)));
        run(dispatcher.requestFavorites(via, auth.getCode(), auth.getLogin(), auth.getPassword()));
        assertTrue(app.getFavorites().isEmpty());
    }

    @Test
    public void aWrongPasswordGetsNoFavourites() {
        logIn();
        // The returned Bundle is what the dispatcher delivered for this request id, as recorded by
        // the fixture's listener.
        Bundle reply = run(dispatcher.requestFavorites(city().getUrl(), null, "79001234567", "bad"));
        assertFalse(reply.getBoolean("is_ok"));
        assertEquals("Wrong phone or password", reply.getString("error"));
        assertTrue(app.getFavorites().isEmpty());
    }
}
