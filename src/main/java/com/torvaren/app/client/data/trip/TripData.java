package com.torvaren.app.client.data.trip;

import com.torvaren.app.client.data.other.CardBalance;

import java.util.ArrayList;

/**
 * Plain holder with public fields and no defaults; balances starts as null until assigned.
 */
public class TripData {
    public String message;
    public boolean success;
    public ArrayList<CardBalance> balances;
}
