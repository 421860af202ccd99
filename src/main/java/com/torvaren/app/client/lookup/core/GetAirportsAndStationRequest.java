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

    public static void load(final int requestId, final String domain, final String cityId, final String login, final String password, final Context context) {
        ArrayList<Place> stations = new ArrayList<Place>();
        ZoneFilter airports = TownListFetcher.fetchItems("airports", domain, cityId, login, password);
        // Items are used only when the result's failed flag is false and its place list is
        // non-null.
        if(!airports.failed && airports.places != null) {
            for(Place airport : airports.places) {
                // kind code for airports
                airport.setKind(11031);
                stations.add(airport);
            }
        }

        // Stations are requested only when the airport result's failed flag is false.
        if(!airports.failed) {
            ZoneFilter places = TownListFetcher.fetchItems("stations", domain, cityId, login, password);
            if(!places.failed && places.places != null) {
                for(Place station : places.places) {
                    // kind code for stations
                    station.setKind(11032);
                    stations.add(station);
                }
            }
        }

        // The list is always delivered, even when empty, so the caller gets a reply for arg.
        RutaxiOnlineApplication.getInstance().onNearbyStationsLoaded(requestId, stations);
    }
}
