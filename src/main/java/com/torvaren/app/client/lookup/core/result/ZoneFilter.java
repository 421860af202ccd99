package com.torvaren.app.client.lookup.core.result;

import com.torvaren.app.client.data.other.Place;

import java.util.ArrayList;

/**
 * Holds the loaded places; failed starts false and places stays null until a caller fills it.
 */
public class ZoneFilter {

    public boolean failed;
    public ArrayList<Place> places;
    public ZoneFilter()
    {
        failed = false;
    }
}
