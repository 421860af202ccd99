package com.torvaren.app.client.lookup.core.result;

import com.torvaren.app.client.data.other.Route;

import java.util.ArrayList;

/**
 * Holds the loaded tariffs; loaded starts false and tariffs stays null until a caller fills it.
 */
public class TariffFilter {

    public boolean loaded;
    public ArrayList<Route> tariffs;
    public TariffFilter()
    {
        loaded = false;
    }
}
