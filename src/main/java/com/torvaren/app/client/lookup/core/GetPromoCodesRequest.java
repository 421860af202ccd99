/*
 * Fetches the city's promo codes and, only on a successful answer, replaces the app's Config with
 * one built from them. The caller gets is_ok and exit code 0 or 1, but no error text, because the
 * server's error field is never read. An exception anywhere, including in close after a good first
 * line, turns the outcome into failure.
 */
package com.torvaren.app.client.lookup.core;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.api.query.PromoUrl;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Config;
import com.torvaren.app.client.lookup.BaseNetworkService;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.parser.ParameterParser;
import com.torvaren.app.client.parser.ParameterParser.ParsedParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Loads the city's promo codes: "result=1|codes=[A|B]" or "result=0|error=text". The senders put
 * the city in the request slot, so the request itself is built here.
 */
public final class GetPromoCodesRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain, String cityId, String request, Context context, ResultReceiver receiver, Bundle parameters) {
        // Starts empty, so a "result=1" answer without a codes field stores an empty Config and
        // clears the earlier codes.
        ArrayList<String> codes = new ArrayList<String>();
        boolean result = false;
        try {
            URLConnection connection = UrlBuilder.buildCityUrl(domain, cityId, new PromoUrl().buildUrl()).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String line = reader.readLine();
                if (line != null) {
                    ParsedParameters param = ParameterParser.parse(line.trim());
                    result = "1".equals(param.getString("result"));
                    // Without the null check a success answer lacking codes would put null into
                    // the Config in place of the empty list.
                    if (result && param.getArray("codes") != null)
                        codes = param.getArray("codes");
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // An empty body also ends with result false, just as a thrown exception does.
            result = false;
        }
        // A failed load leaves the codes the app had.
        if (result)
            RutaxiOnlineApplication.from(context).setConfig(new Config(codes));

        Bundle data = new Bundle();
        data.putBoolean("is_ok", result);
        finish(result ? 0 : 1, data);
    }
}
