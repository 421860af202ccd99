package com.torvaren.app.client.lookup.core.result;

/**
 * Holds the filter's on/off and loading flags; both start false, and cityName stays null until
 * assigned.
 */
public class FilterState
{
    public boolean enabled = false;
    public boolean loading = false;
    public String cityName;
}
