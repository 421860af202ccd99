package com.torvaren.app.client.data.trip;

import com.torvaren.app.client.data.other.CardBalance;

import java.util.ArrayList;

/**
 * Plain holder with public fields and no defaults; stops starts as null until assigned.
 */
public class TripData {
    public String address;
    public boolean hasRoute;
    public ArrayList<CardBalance> stops;
}
