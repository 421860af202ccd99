/*
 * Fetches the city's favorites list and passes it to the application with a status bundle. The
 * first response line is parsed for a result flag and, when that flag is negative, an error
 * message; later lines are turned into Favorite objects only while the flag stays positive. Two
 * flags drive the outcome: loaded records a complete read and result holds the server's verdict.
 * Together they decide is_ok, the error text and the finish code, and setFavorites is always
 * called before finish.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.parser.ParameterParser;
import com.torvaren.app.client.parser.ParameterParser.ParameterValue;
import com.torvaren.app.client.parser.ParameterParser.ParsedParameters;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * First line carries result and error; following lines each describe one favorite, read only when
 * the result is positive.
 */
public final class GetFavoritesRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain,
                                 String cityId,
                                 String request,
                                 Context context,
                                 ResultReceiver receiver,
                                 Bundle parameters) {
        // result reported by the server in the first line
        boolean result = true;
        // whether the response was read completely
        boolean loaded = false;
        // Holds the server's error message, later replaced by the generic network text when the
        // read fails.
        String info = null;

        ArrayList<Favorite> list = new ArrayList<Favorite>();

        try {
            URL url = UrlBuilder.buildCityUrl(domain, cityId, request);

            URLConnection connection = url.openConnection();
            UrlBuilder.applySslSocketFactory(connection);

            BufferedReader br = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String line = br.readLine();
                if (line != null) {
                    // If the response has no lines at all, result keeps its initial true and the
                    // loop below finds nothing, so an empty reply counts as success with an empty
                    // list.
                    ParsedParameters param = ParameterParser.parse(line.trim());

                    ParameterValue value = param.getValue("result");
                    if (value != null) {
                        // For example "result=1" gives true and "result=0" gives false; any other
                        // text also gives false.
                        result = value.getRawValue().equals("1");
                    } else {
                        // A first line with no result field counts as success, unlike the history
                        // request, so the favorite lines are still read.
                        result = true;
                    }

                    if (!result) {
                        info = null;

                        value = param.getValue("error");
                        if (value != null) {
                            info = (String) value.getRawValue();
                        }
                    }
                }

                // When the server reports failure the remaining lines are never read, so the
                // stored list stays empty.
                if (result) {
                    while ((line = br.readLine()) != null) {
                        try {
                            ParsedParameters param = ParameterParser.parse(line
                                    .trim());

                            // Any missing field throws a NullPointerException, which drops that
                            // line only.
                            String objectId = (String) param.getValue("o")
                                    .getRawValue();
                            String entrance = (String) param.getValue("e").getRawValue();
                            String id = (String) param.getValue("id").getRawValue();
                            String type = (String) param.getValue("type").getRawValue();
                            String house = (String) param.getValue("h").getRawValue();
                            String name = (String) param.getValue("n").getRawValue();
                            String comment = (String) param.getValue("cm").getRawValue();
                            String title = (String) param.getValue("title").getRawValue();

                            // A non-numeric type throws NumberFormatException, which the per-line
                            // catch turns into skipping this favorite.
                            int addrType = Integer.parseInt(type);
                            // Server types 0, 100 and 200 map to 1, 2 and 3; anything else becomes
                            // 0.
                            switch (addrType) {
                            case 0:
                                addrType = 1;
                                break;

                            case 100:
                                addrType = 2;
                                break;

                            case 200:
                                addrType = 3;
                                break;

                            default:
                                addrType = 0;
                                break;
                            }

                            // The constructor order (type, id, object id, name, house, entrance,
                            // title, comment) differs from the order the fields are read above, so
                            // keep the arguments aligned when editing.
                            Favorite favorite = new Favorite(addrType, id,
                                    objectId, name, house, entrance, title, comment);

                            list.add(favorite);
                        } catch (Exception e2) {
                            continue;
                        }
                    }
                }
            } catch (Exception e) {
                // Per-line parse errors are caught inside the loop and never reach here; only
                // reader failures do, and the finally closes the reader before the outer catch
                // sets loaded to false.
                throw new Exception();
            } finally {
                br.close();
            }

            loaded = true;
        } catch (Exception e) {
            // error
            loaded = false;
        }

        Bundle data = new Bundle();
        // Success needs both a positive server result and a complete read.
        data.putBoolean("is_ok", loaded && result);
        // A server-side error keeps the server's message, which may be null; only a read failure
        // gets the generic text.
        if (result && !loaded) {
            info = context.getString(R.string.executors_network_error);
        }
        data.putString("error", info);

        // The list is stored even on failure, so it may be partial or empty.
        RutaxiOnlineApplication.from(context).setFavorites(list, data);

        // For example, a full read with "result=0" gives is_ok false and code 1 while keeping the
        // server's error text.
        finish(loaded && result ? 0 : 1, data);
    }

}
