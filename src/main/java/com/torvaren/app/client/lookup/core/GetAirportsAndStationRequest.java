package com.torvaren.app.client.lookup.core;

import android.content.Context;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Place;
import com.torvaren.app.client.lookup.core.TownListFetcher;
import com.torvaren.app.client.lookup.core.result.ZoneFilter;

import java.util.ArrayList;

/**
 * Gathers airports and then stations near a point, tags each with a kind code and hands them to
 * the application.
 */
public final class GetAirportsAndStationRequest {

    public static void load(final int arg, final String type, final String subtype, final String lat, final String lon, final Context context) {
        ArrayList<Place> stations = new ArrayList<Place>();
        ZoneFilter airports = TownListFetcher.fetchItems("airports", type, subtype, lat, lon);
        // Items are used only when the result's loaded flag is false and its zone list is
        // non-null.
        if(!airports.loaded && airports.zones != null) {
            for(Place airport : airports.zones) {
                // kind code for airports
                airport.setKind(11031);
                stations.add(airport);
            }
        }

        // Stations are requested only when the airport result's loaded flag is false.
        if(!airports.loaded) {
            ZoneFilter places = TownListFetcher.fetchItems("stations", type, subtype, lat, lon);
            if(!places.loaded && places.zones != null) {
                for(Place station : places.zones) {
                    // kind code for stations
                    station.setKind(11032);
                    stations.add(station);
                }
            }
        }

        // The list is always delivered, even when empty, so the caller gets a reply for arg.
        RutaxiOnlineApplication.getInstance().onNearbyStationsLoaded(arg, stations);
    }
}
