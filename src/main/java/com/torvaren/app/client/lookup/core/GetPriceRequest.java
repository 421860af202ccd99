/*
 * Requests the route price from the city server, fills a fresh Settings from the single response
 * line, and stores it in the session before reporting is_ok and the error text to the caller. The
 * Settings success flag is the single outcome. It is set from the result field, forced false on
 * any exception, and also chooses the exit code, 0 or 1. On failure the note carries the error
 * text.
 */
package com.torvaren.app.client.lookup.core;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Settings;
import com.torvaren.app.client.lookup.BaseNetworkService;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.parser.ParameterParser;
import com.torvaren.app.client.parser.ParameterParser.ParsedParameters;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;

/**
 * Asks the price of the route: one line "result=1|id=<price>|text=<base64 note>|route=1&3&2"
 * (the route is the order in which the stops are best driven, by their numbers) or
 * "result=0|error=text". The session takes the price, the note and the route.
 */
public final class GetPriceRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain, String cityId, String request, Context context, ResultReceiver receiver, Bundle parameters) {
        // Built anew for each call, so a price, note or route from an earlier request never
        // carries over.
        Settings price = new Settings();
        String info = null;
        boolean loaded = false;

        try {
            URLConnection connection = UrlBuilder.buildCityUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                // An empty body sets no field here, yet still counts as loaded, with info left
                // null.
                String line = br.readLine();
                if (line != null) {
                    ParsedParameters param = ParameterParser.parse(line.trim());
                    price.setSuccess("1".equals(param.getString("result")));
                    if (price.isSuccess()) {
                        price.setPrice(param.getString("id"));
                        price.decodeNote(param.getString("text"));
                        String route = param.getString("route");
                        // The route is optional, and parseRoute runs only when the field is
                        // present.
                        if (route != null)
                            price.parseRoute(route);
                    } else {
                        info = param.getString("error");
                    }
                }
            } finally {
                br.close();
            }
            loaded = true;
        } catch (Exception e) {
            // Covers failures after success was already set, for example in decodeNote, parseRoute
            // or close, so the session never keeps a half-filled price marked as good.
            price.setSuccess(false);
        }

        // loaded stays false only after an exception, and then the local network message replaces
        // any server error text.
        if (!loaded)
            info = context.getString(R.string.executors_network_error);
        // On failure the session keeps the error text where the price text would be.
        if (!price.isSuccess())
            price.setNote(info);
        RutaxiOnlineApplication.from(context).setPriceInfo(price);

        Bundle data = new Bundle();
        data.putBoolean("is_ok", price.isSuccess());
        data.putString("error", info);
        finish(price.isSuccess() ? 0 : 1, data);
    }
}
