/*
 * Fetches a list of address objects from a city server, where a header line in braces says whether
 * the list follows and each later line describes one place. The parsed places, with is_ok and an
 * error, are handed to the application's store before the receiver is told. Result code 0 requires
 * both a complete read and a success header. A connection or read failure replaces any error with
 * the network-error string.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Place;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GetAddressObjectsRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(final String domain, final String cityId, final String request, final Context context, final ResultReceiver receiver, final Bundle params) {
        ArrayList<Place> objects = new ArrayList<Place>();
        String error = null;
        boolean loaded = false;
        boolean parsed = false;

        try {
            URLConnection connection = UrlBuilder.buildCityUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String data;
                if((data = reader.readLine()) != null) {
                    try {
                        // A blank header line throws at charAt and leaves parsed false; a header
                        // not starting with '{' also leaves parsed false, with no error, and an
                        // empty response does the same.
                        if(data.charAt(0) == '{') {
                            if(data.charAt(1) == '1') {
                                parsed = true;
                            } else {
                                if(data.charAt(1) == '0') {
                                    int endIndex = data.indexOf('}');
                                    // For "{0 Not found}" the closing brace is at index 12, so the
                                    // error is "Not found"; with no text before the brace there is
                                    // no error.
                                    if(endIndex > 3) {
                                        error = data.substring(3, endIndex).trim();
                                    }
                                } else {
                                    error = "неизвестный код ответа";
                                }
                            }
                        }
                    } catch(Exception e) {
                        parsed = false;
                    }

                    if(parsed) {
                        while((data = reader.readLine()) != null) {
                            try {
                                // The pattern collects runs of characters other than |, [, ] and
                                // ^, so "[Airport|3|North]" yields Place("Airport", 3, "North"). A
                                // line with fewer than three items or a non-integer second item is
                                // skipped on its own.
                                Matcher matcher = Pattern.compile("([^\\||^\\[|\\]]+)").matcher(data);
                                ArrayList<String> items = new ArrayList<String>();
                                while(matcher.find()) {
                                    items.add(matcher.group(0));
                                }
                                objects.add(new Place(items.get(0), Integer.parseInt(items.get(1)), items.get(2)));
                            } catch(Exception e) {}
                        }
                    }
                }
            } catch(Exception e) {
                throw new Exception();
            } finally {
                reader.close();
            }

            loaded = true;
        }
        catch(Exception e) {
            error = context.getString(R.string.executors_network_error);
            parsed = false;
        }

        Bundle resultData = new Bundle();
        resultData.putBoolean("is_ok", parsed);
        resultData.putString("error", error);
        RutaxiOnlineApplication.getInstance().setAddressObjects(objects, resultData);
        // A read that completes with a failed header still gets code 1 here, though loaded is
        // true.
        sendResult(loaded && parsed ? 0 : 1, resultData);
    }
}
