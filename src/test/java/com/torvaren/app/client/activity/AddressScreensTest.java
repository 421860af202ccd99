/*
 * Tests the address screens against the server. It covers searching a typed street and filling in
 * its house, the location permission asked before the map, picking a point on the map by geocoding
 * or as raw coordinates, and adding, picking and deleting a favourite. Each test logs in first.
 * The picked address moves between screens in result-intent extras: object_id, object_name,
 * object_house, and type_object or route_point_id. Robolectric shadows drive list clicks, map taps
 * and activity results by hand, because the test screens are not linked to one another.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import java.time.Duration;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Searching an address, filling its details, the map and the favourites, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AddressScreensTest extends ServerTestBase {

    @Test
    public void aTypedAddressIsFoundAndReturnedWithItsHouse() throws Exception {
        logIn();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("route_point_number", 0)).setup().get();
        ((EditText) search.findViewById(R.id.edit_abc)).setText("tver");
        // The search starts once typing has paused for 400 ms.
        Thread.sleep(600);
        // Both the real sleep and the 500 ms looper advance go past the 400 ms pause, whichever
        // clock the delay is measured on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        settle();
        ListView results = search.findViewById(R.id.list_search_result);
        // The query "tver" matches exactly one object on the server, Tverskaya street.
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Tverskaya street", ((android.widget.TextView) results.getAdapter().getView(0, null, results)
                .findViewById(R.id.text_object_name)).getText().toString());
        shadowOf(results).performItemClick(0);

        // A street from the results needs a house, so the search opens the fill screen for a
        // result. That screen's result intent is passed back to the search by hand.
        Intent fill = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(FillAddressActivity.class.getName(), fill.getComponent().getClassName());
        FillAddressActivity details = Robolectric.buildActivity(FillAddressActivity.class, fill).setup().get();
        ((EditText) details.findViewById(R.id.edit_house)).setText("7");
        details.findViewById(R.id.button_save).performClick();
        shadowOf(search).receiveResult(fill, Activity.RESULT_OK, shadowOf(details).getResultIntent());

        // The search then finishes with the street's id "101", its name, the typed house and
        // type_object 1.
        Intent picked = shadowOf(search).getResultIntent();
        assertTrue(search.isFinishing());
        assertEquals("101", picked.getStringExtra("object_id"));
        assertEquals("Tverskaya street", picked.getStringExtra("object_name"));
        assertEquals("7", picked.getStringExtra("object_house"));
        assertEquals(1, picked.getIntExtra("type_object", 0));
    }

    @Test
    public void myLocationAsksForTheLocationPermissionFirstThenOpensTheMap() {
        logIn();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class,
                new Intent().putExtra("route_point_number", 0)).setup().get();
        ListView history = search.findViewById(R.id.list_history);
        // Without the coarse location permission, a click on the first history row only asks for
        // that permission. After it is granted, the same click opens the map for a result.
        shadowOf(history).performItemClick(0);
        assertEquals(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(search).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(history).performItemClick(0);
        assertEquals(MapOsm2GisSearchActivity.class.getName(),
                shadowOf(search).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aTapOnTheMapIsGeocodedAndReturned() {
        logIn();
        MapOsm2GisSearchActivity map = Robolectric.buildActivity(MapOsm2GisSearchActivity.class,
                new Intent().putExtra("route_point_id", 1)).setup().get();
        MapView view = map.findViewById(R.id.map);
        // Before any tap, the map-events overlay is the last overlay. A tap appends a marker,
        // which then becomes the last.
        MapEventsOverlay taps = (MapEventsOverlay) view.getOverlays().get(view.getOverlays().size() - 1);
        // A tap in the middle of the map, centred on Arbat street.
        view.layout(0, 0, 480, 800);
        // With the map laid out at 480 by 800, the pixel (240, 400) is its centre and maps to the
        // point set here.
        view.getController().setCenter(new GeoPoint(55.7521, 37.5926));
        taps.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0), view);
        // settle() lets the reverse geocoding of the point reach the marker before its bubble is
        // clicked.
        settle();
        Marker marker = (Marker) view.getOverlays().get(view.getOverlays().size() - 1);
        // The bubble shows the address nearest to the point; a tap on it returns the street.
        marker.getInfoWindow().getView().performClick();
        Intent picked = shadowOf(map).getResultIntent();
        assertEquals("102", picked.getStringExtra("object_id"));
        assertEquals("Arbat street", picked.getStringExtra("object_name"));
        assertEquals("10", picked.getStringExtra("object_house"));
        // The route_point_id 1 from the starting intent comes back with the address, so the caller
        // knows which point it fills.
        assertEquals(1, picked.getIntExtra("route_point_id", 0));
    }

    @Test
    public void inSendMyLocationModeTheTappedPointIsReturned() {
        logIn();
        MapOsm2GisSearchActivity map = Robolectric.buildActivity(MapOsm2GisSearchActivity.class,
                new Intent().putExtra("mode", "send_my_location")).setup().get();
        MapView view = map.findViewById(R.id.map);
        MapEventsOverlay taps = (MapEventsOverlay) view.getOverlays().get(view.getOverlays().size() - 1);
        view.layout(0, 0, 480, 800);
        view.getController().setCenter(new GeoPoint(55.75, 37.6));
        taps.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 240, 400, 0), view);
        Marker marker = (Marker) view.getOverlays().get(view.getOverlays().size() - 1);
        // No geocoding here: the bubble at once offers the point itself.
        marker.getInfoWindow().getView().performClick();
        Intent picked = shadowOf(map).getResultIntent();
        // Coordinates return as strings with five decimals: 55.75 becomes "55.75000" and 37.6
        // becomes "37.60000". No object id is set.
        assertEquals("55.75000", picked.getStringExtra("location_lat"));
        assertEquals("37.60000", picked.getStringExtra("location_lon"));
        assertNull(picked.getStringExtra("object_id"));
    }

    @Test
    public void aFavouriteIsAddedPickedAndDeleted() {
        logIn();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class,
                new Intent().putExtra("mode", "select").putExtra("route_point_id", 1)).setup().get();
        settle();
        ListView list = favorites.findViewById(R.id.listView_favorites);
        // The account starts with no favourites.
        assertEquals(0, list.getAdapter().getCount());

        favorites.findViewById(R.id.button_add).performClick();
        Intent add = shadowOf(favorites).getNextStartedActivityForResult().intent;
        // The controller is kept so the edit screen can be recreated after it gets an address.
        ActivityController<EditFavoriteActivity> editing = Robolectric.buildActivity(EditFavoriteActivity.class, add).setup();
        EditFavoriteActivity edit = editing.get();
        ((EditText) edit.findViewById(R.id.edit_title)).setText("Home");
        // The search result goes straight into onActivityResult with request code 1, so no search
        // screen is run.
        edit.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("type_object", 1)
                .putExtra("object_id", "101").putExtra("object_name", "Tverskaya street"));
        // recreated, the screen keeps the address picked
        edit = editing.recreate().get();
        assertEquals("Tverskaya street", ((android.widget.TextView) edit.findViewById(R.id.text_name)).getText().toString());
        edit.findViewById(R.id.button_save).performClick();
        // A street needs its house.
        settle();
        // Without a house the save is refused and the screen stays open.
        assertFalse(edit.isFinishing());
        ((EditText) edit.findViewById(R.id.edit_house)).setText("7");
        edit.findViewById(R.id.button_save).performClick();
        settle();
        assertTrue(edit.isFinishing());
        // Once the edit screen has finished, the list screen gets the result, reloads and shows
        // the one favourite.
        shadowOf(favorites).receiveResult(add, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent picked = shadowOf(favorites).getResultIntent();
        assertEquals(1, picked.getIntExtra("route_point_id", 0));
        assertEquals("101", picked.getStringExtra("object_id"));
        // The name starts with the street and house joined as "Tverskaya street, 7"; only that
        // start is checked.
        assertTrue(picked.getStringExtra("object_name").startsWith("Tverskaya street, 7"));

        // The remove icon on a freshly built row view deletes the favourite; after the server
        // answers, the list is empty again.
        list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_remove).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
    }
}
