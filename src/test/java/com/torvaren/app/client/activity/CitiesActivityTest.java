/*
 * Checks that the city list shows only cities loaded before the screen opened, and that it returns
 * the chosen city's id.
 */
package com.torvaren.app.client.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.torvaren.app.client.servicehelper.ServerTestBase;
import com.torvaren.rto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs against the server from ServerTestBase. run(dispatcher.requestCities(true)) loads the
 * cities, and a screen opened before that call shows an empty list.
 */
@RunWith(RobolectricTestRunner.class)
public class CitiesActivityTest extends ServerTestBase {

    @Test
    public void listsTheLoadedCitiesAndReturnsTheChosenOne() {
        // before any list is loaded the screen opens empty
        CitiesActivity empty = Robolectric.buildActivity(CitiesActivity.class,
                new Intent().putExtra("current_city_id", "SPB")).setup().get();
        assertEquals(0, ((ListView) empty.findViewById(R.id.listView_cities)).getAdapter().getCount());

        run(dispatcher.requestCities(true));
        CitiesActivity screen = Robolectric.buildActivity(CitiesActivity.class,
                new Intent().putExtra("current_city_id", "SPB")).setup().get();
        ListView list = screen.findViewById(R.id.listView_cities);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not assume the order of the two cities: "spb" is at 0 if the first item
        // has that id, and at 1 otherwise.
        int spb = "spb".equals(((com.torvaren.app.client.data.other.Route) list.getItemAtPosition(0)).getId()) ? 0 : 1;
        shadowOf(list).performItemClick(spb);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The list's lowercase id "spb" comes back under "city_id", even though "SPB" was passed
        // in as the current city.
        assertEquals("spb", shadowOf(screen).getResultIntent().getStringExtra("city_id"));
    }
}
