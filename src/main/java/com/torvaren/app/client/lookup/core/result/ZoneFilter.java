package com.torvaren.app.client.lookup.core.result;

import com.torvaren.app.client.data.other.Place;

import java.util.ArrayList;

/**
 * Holds the loaded zones; loaded starts false and zones stays null until a caller fills it.
 */
public class ZoneFilter {

    public boolean loaded;
    public ArrayList<Place> zones;
    public ZoneFilter()
    {
        loaded = false;
    }
}
