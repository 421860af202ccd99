package com.torvaren.app.client.lookup.core.result;

import com.torvaren.app.client.data.other.Route;

import java.util.ArrayList;

/**
 * Holds the loaded cities; failed starts false and cities stays null until a caller fills it.
 */
public class TariffFilter {

    public boolean failed;
    public ArrayList<Route> cities;
    public TariffFilter()
    {
        failed = false;
    }
}
