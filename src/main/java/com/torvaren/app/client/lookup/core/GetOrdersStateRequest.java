/*
 * Fetches the account's active orders from the city server, turns each order line into an
 * OrderItem, and hands the outcome both to the session as a Response and to the caller through
 * finish. Two flags decide the outcome: loaded means opening, reading and closing all ended
 * without an exception, and result means the first line said "result=1". Only both together count
 * as success, giving exit code 0 and is_ok true. The list is stored in every case, holding
 * whatever orders were read before any failure.
 */
package com.torvaren.app.client.lookup.core;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.OrderItem;
import com.torvaren.app.client.data.other.Response;
import com.torvaren.app.client.lookup.BaseNetworkService;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.parser.ParameterParser;
import com.torvaren.app.client.parser.ParameterParser.ParsedParameters;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Loads the account's active orders: a first line "result=1" (or "result=0|error=text"), then one
 * order a line ("id=..|from=..|to=..|price=..|state=..|status=..", the state's text and its number,
 * with the driver's phone, the car's lat1, lon1 and the client's lat2, lon2, and the pay and tips
 * states where known).
 */
public final class GetOrdersStateRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain, String cityId, String request, Context context, ResultReceiver receiver, Bundle parameters) {
        boolean result = false;
        boolean loaded = false;
        String info = null;
        // Starts empty, so a failed load or a body with no order lines stores an empty list rather
        // than null.
        ArrayList<OrderItem> orders = new ArrayList<OrderItem>();

        try {
            URLConnection connection = UrlBuilder.buildCityUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String line = br.readLine();
                if (line != null) {
                    ParsedParameters param = ParameterParser.parse(line.trim());
                    result = "1".equals(param.getString("result"));
                    if (!result)
                        info = param.getString("error");
                }
                // The loop runs only when the first line reported success, so a "result=0" body
                // stops after its error text and no order lines are read.
                while (result && (line = br.readLine()) != null) {
                    ParsedParameters param = ParameterParser.parse(line.trim());
                    // A line without an id is no order and is skipped.
                    if (param.getString("id") == null)
                        continue;
                    // A missing or non-numeric status leaves 0. parseInt on null throws, and the
                    // empty catch keeps that from dropping the order or aborting the whole load.
                    int status = 0;
                    try {
                        status = Integer.parseInt(param.getString("status"));
                    } catch (Exception e) { }
                    orders.add(new OrderItem(context, param.getString("id"), param.getString("from"),
                            param.getString("to"), param.getString("price"), param.getString("state"),
                            param.getString("phone"), status, param.getString("lon2"), param.getString("lat2"),
                            param.getString("lon1"), param.getString("lat1"), param.getString("pay"),
                            param.getString("tips")));
                }
            } finally {
                br.close();
            }
            // An empty body also gets here, which counts as loaded with result false and info
            // null.
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }

        // After any exception the local network message replaces whatever server error text was
        // read, so "error" carries server text only when the whole read completed.
        if (!loaded)
            info = context.getString(R.string.executors_network_error);
        // The session gets the same combined flag as the caller, along with any orders parsed
        // before a failure.
        RutaxiOnlineApplication.from(context).setOrdersState(new Response(loaded && result, orders, info));

        Bundle data = new Bundle();
        data.putBoolean("is_ok", loaded && result);
        data.putString("error", info);
        finish(loaded && result ? 0 : 1, data);
    }
}
