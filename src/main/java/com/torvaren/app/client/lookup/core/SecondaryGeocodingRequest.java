/*
 * Asks a city server to resolve a street and house, reading the first response line as a status
 * code followed by street id, house and street name joined by "&|&". Status "1" with a full
 * payload fills the street fields and a "street, house" display text. Any other status clears them
 * and keeps the server's text as the error only for status "0". The bundle reaches the
 * application's street-lookup handler before the receiver, whose code reflects only whether the
 * read completed.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;

public final class SecondaryGeocodingRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(final String domain, final String cityId, final String request, final Context context, final ResultReceiver receiver, final Bundle params) {
        boolean loaded = false;
        String error = null;
        String text = null;
        String streetId = null;
        String streetName = null;
        String house = null;
        boolean lookupSuccess = false;

        try {
            URLConnection connection = UrlBuilder.buildCityUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String data;
                String[] codes;
                String streetResult;
                while((data = reader.readLine()) != null) {
                    // Split always returns at least one element, so the first line is always the
                    // one parsed; a blank line gives an empty status, which clears every field.
                    codes = data.trim().split(" +", 2);
                    if(codes.length > 0) {
                        String statusCode = codes[0].trim();
                        boolean statusFlag = statusCode.equals("1");
                        if(!statusFlag) {
                            // lookupSuccess is still false on this first pass, so "0 Not found"
                            // gives the error "Not found", and any other status leaves no error.
                            if(!lookupSuccess && statusCode.equals("0") && codes.length > 1) {
                                error = codes[1].trim();
                            } else {
                                error = null;
                            }
                            text = null;
                            streetId = null;
                            streetName = null;
                            house = null;
                        }
                        else {
                            error = null;
                            // A bare "1" with nothing after it throws here and ends as the
                            // network-error result with is_ok false.
                            streetResult = codes[1];
                            if(TextUtils.isEmpty(streetResult))
                                error = null;
                            else {
                                // For "42&|&7&|&Main St" this sets street id "42", house "7",
                                // street "Main St" and text "Main St, 7"; with fewer than three
                                // parts the fields stay null, yet is_ok is still true.
                                String[] streetSplit = streetResult.split("\\&\\|\\&");
                                if(streetSplit.length < 3)
                                    error = null;
                                else {
                                    streetId = streetSplit[0];
                                    house = streetSplit[1];
                                    streetName = streetSplit[2];
                                    text = streetName + ", " + house;
                                }
                            }
                        }
                        lookupSuccess = statusFlag;
                        break;
                    }
                }
            } catch(Exception e) {
                throw new Exception();
            }
            finally {
                reader.close();
            }

            loaded = true;
        }
        catch(Exception e) {}

        boolean isOk = loaded && lookupSuccess;
        if(!loaded) {
            error = context.getString(R.string.executors_network_error);
        }
        Bundle resultData = new Bundle();
        resultData.putBoolean("is_ok", isOk);
        resultData.putString("error", error);
        resultData.putString("result_text", text);
        resultData.putString("result_street_id", streetId);
        resultData.putString("result_street", streetName);
        resultData.putString("result_house", house);
        RutaxiOnlineApplication.from(context).onStreetLookupResult(resultData);
        sendResult(loaded ? 0 : 1, resultData);
    }
}
