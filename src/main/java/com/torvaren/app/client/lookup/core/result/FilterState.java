package com.torvaren.app.client.lookup.core.result;

/**
 * Holds the exchange error and check status flags; both start false, and message stays null until
 * assigned.
 */
public class FilterState
{
    public boolean exchangeError = false;
    public boolean checkStatus = false;
    public String message;
}
