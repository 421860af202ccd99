/*
 * Loads a city's order history. The first response line is parsed with ParameterParser for a
 * result flag and an error text; when result is "1", each later line becomes either a Station
 * order or an AddressItem attached to an earlier order with the same id. The list and a Bundle
 * holding is_ok and error go to the application object through setHistory, and the same bundle
 * goes to finish, with code 0 only when both the read and the server result succeeded. Unparsable
 * lines are skipped one at a time, while a read error replaces the server's text with the
 * localized network error.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.parser.ParameterParser;
import com.torvaren.app.client.parser.ParameterParser.ParameterValue;
import com.torvaren.app.client.parser.ParameterParser.ParsedParameters;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class GetHistoryRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain,
                                 String cityId,
                                 String request,
                                 Context context,
                                 ResultReceiver receiver,
                                 Bundle parameters) {
        // result reported by the server in the first line
        boolean result = false;
        // whether the response was read completely
        boolean loaded = false;
        String info = null;

        ArrayList<Station> list = new ArrayList<Station>();

        try {
            URL url = UrlBuilder.buildCityUrl(domain, cityId, request);

            URLConnection connection = url.openConnection();
            UrlBuilder.applySslSocketFactory(connection);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String line = br.readLine();
                if (line != null) {
                    // Only this first line carries the result and error keys; all later lines are
                    // order or route records.
                    ParsedParameters param = ParameterParser.parse(line.trim());

                    ParameterValue value = param.getValue("result");
                    if (value != null) {
                        result = value.getRawValue().equals("1");
                    } else {
                        result = false;
                    }

                    if (!result) {
                        // Clearing info first means a missing error key puts null under error in
                        // the bundle.
                        info = null;

                        value = param.getValue("error");
                        if (value != null) {
                            // The cast assumes a string raw value; any other type throws, and the
                            // outer handlers then mark the load as failed.
                            info = (String) value.getRawValue();
                        }
                    }
                }

                // When the server result is not "1", the remaining lines are never read and the
                // list stays empty.
                if (result) {
                    while ((line = br.readLine()) != null) {
                        try {
                            ParsedParameters param = ParameterParser.parse(line
                                    .trim());

                            // a line holds either an order or a route of an order read before
                            if (param.getValue("order") != null) {
                                String from = param.getString("from");
                                ArrayList<String> to = param.getArray("to");
                                String id = param.getString("id");
                                String orderDate = param.getString("order_date");
                                String status = param.getString("status");
                                String doneDate = param.getString("done_date");
                                String comment = param.getString("comment");
                                String brand = param.getString("brand");

                                Station order = new Station();
                                order.setFrom(from);
                                order.setTo(to);
                                order.setId(id);
                                order.setOrderDate(orderDate);
                                order.setDoneDate(doneDate);
                                order.setStatus(status);
                                order.setComment(comment);
                                try {
                                    // A failed brand parse is swallowed here so the order is still
                                    // added with its other fields set.
                                    order.setBrand(Integer.parseInt(brand));
                                } catch (Exception e2) {
                                    // index undefined
                                }

                                list.add(order);
                                // An order line is never also handled as a route, even if it
                                // carries a route key.
                                continue;
                            }

                            if (param.getValue("route") == null) {
                                // Lines with neither an order nor a route key are ignored.
                                continue;
                            }

                            // The route's id must match an order id stored as the history order id,
                            // and that order must come earlier in the response.
                            String orderId = param.getString("id");
                            String name = param.getString("n");
                            String type = param.getString("type");
                            String objectId = param.getString("o");
                            String house = param.getString("h");
                            String entrance = param.getString("e");

                            try {
                                int addrType = 0;
                                try {
                                    // A missing or non-numeric type falls back to 0 and then lands
                                    // in the default case.
                                    addrType = Integer.parseInt(type);
                                } catch (Exception e2) {
                                    addrType = 0;
                                }
                                // Server types 3, 4 and 5 map to 1, 2 and 3, type 1 maps to 1001,
                                // and anything else maps to 0; for example, type "4" becomes 2.
                                switch (addrType) {
                                case 3:
                                    addrType = 1;
                                    break;

                                case 4:
                                    addrType = 2;
                                    break;

                                case 5:
                                    addrType = 3;
                                    break;

                                case 1:
                                    addrType = 1001;
                                    break;

                                default:
                                    addrType = 0;
                                    break;
                                }

                                // The address is built before the order lookup, so it is simply
                                // dropped when no order matches.
                                AddressItem addr = new AddressItem(addrType,
                                        objectId,
                                        name,
                                        house,
                                        entrance);

                                // Only the first order with a matching id receives the address;
                                // a route with no matching order is discarded.
                                for (Station order : list) {
                                    // Null entries are skipped so the id comparison below is not
                                    // reached for them.
                                    if (order == null) {
                                        continue;
                                    }

                                    // An order with no id has a null id and throws
                                    // here, which drops this route.
                                    if (order.getId().equals(orderId)) {
                                        order.addAddress(addr);

                                        break;
                                    }
                                }
                            } catch (Exception e2) {
                                // A failure while building or attaching the address drops only
                                // this route line.
                                continue;
                            }
                        } catch (Exception e2) {
                            // Any other parse failure on a line skips that line and reading
                            // continues.
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                // Errors from readLine itself reach here and are rethrown so loaded stays false;
                // the reader is still closed by the finally block.
                throw new Exception();
            } finally {
                br.close();
            }

            // Set once the whole stream was read, regardless of the server result.
            loaded = true;
        } catch (Exception e) {
            // error
            loaded = false;
        }

        Bundle data = new Bundle();
        // is_ok needs both a complete read and a server result of "1".
        data.putBoolean("is_ok", loaded && result);
        // The generic network error replaces the message whenever reading failed.
        if (!loaded) {
            info = context.getString(R.string.executors_network_error);
        }
        data.putString("error", info);

        // The list is stored even on failure; after a mid-stream read error it holds the orders
        // and routes parsed before the error.
        RutaxiOnlineApplication.from(context).setHistory(list, data);

        finish(loaded && result ? 0 : 1, data);
    }

}
