/*
 * Downloads a corporate card balance response, parses it into CardBalance entries or a server
 * message, and stores the outcome as TripData on the application object through
 * setCorpBalanceData. The response is read as one line: a leading flag token, then either
 * '&'-separated 'a|b' items when the flag is 1, or a message text otherwise. Any connection or
 * read failure sets result to false, which swaps in the localized network error message and makes
 * finish report code 1; finish never receives a bundle.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.CardBalance;
import com.torvaren.app.client.data.trip.TripData;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public final class GetCorpBalanceRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain,
                                 String cityId,
                                 String request,
                                 Context context,
                                 ResultReceiver receiver,
                                 Bundle parameters) {
        boolean result = false;
        boolean success = false;
        String message = null;

        ArrayList<CardBalance> list = new ArrayList<CardBalance>();

        try {
            URL url = UrlBuilder.buildCityUrl(domain, cityId, request);

            URLConnection connection = url.openConnection();
            UrlBuilder.applySslSocketFactory(connection);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                // single line: "<flag> <items or message>"
                String line = br.readLine();
                if (line != null) {
                    // Splitting on " +" with a limit of 2 cuts only at the first run of spaces, so
                    // "1 A|10&B|20" gives {"1", "A|10&B|20"} and spaces inside a message survive.
                    String[] parts = line.trim().split(" +", 2);
                    if (parts.length > 0) {
                        // Only an exact "1" counts as success; "0", "ok" or any other token gives
                        // false.
                        success = parts[0].trim().equals("1");
                    } else {
                        success = false;
                    }

                    if (parts.length > 1) {
                        if (success) {
                            // Each '&'-separated item is split on '|' and needs at least two
                            // fields; "A|10&bad&B|20" yields two balances and skips "bad". Fields
                            // after the second are ignored.
                            String[] ins = parts[1].split("\\&");
                            if (ins.length > 0) {
                                for (String in : ins) {
                                    try {
                                        String[] words = in.split("\\|");
                                        if (words.length > 1) {
                                            CardBalance balance = new CardBalance(
                                                    words[0], words[1]);

                                            list.add(balance);
                                        }
                                    } catch (Exception e2) {
                                        // A failure while building one CardBalance skips only that
                                        // item, not the rest of the line.
                                        continue;
                                    }
                                }
                            }
                        } else {
                            message = parts[1].trim();
                        }
                    }
                }
            } catch (Exception e) {
                // Any read or parse error is rethrown as a plain Exception so the outer handler
                // sets result to false; the finally block still closes the reader first.
                throw new Exception();
            } finally {
                br.close();
            }

            // Reached whenever the line was read without an exception, even if the flag was not
            // "1".
            result = true;
        } catch (Exception e) {
            // error
            result = false;
        }

        if (!result) {
            // This overwrites any message the server sent, so the stored message on failure is
            // always the generic one.
            message = context.getString(R.string.executors_network_error);
        }

        TripData data = new TripData();
        data.balances = list;
        // success is cleared on failure even if the flag was read before the error.
        data.success = result && success;
        data.message = message;

        RutaxiOnlineApplication.from(context).setCorpBalanceData(data);

        // The stored TripData is the only output; the receiver gets just the result code.
        finish(result ? 0 : 1, null);
    }

}
