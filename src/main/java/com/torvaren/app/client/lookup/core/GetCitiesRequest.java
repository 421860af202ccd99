/*
 * Downloads the list of service cities, where each response line holds bracketed key=value pairs
 * that describe one city. Each line becomes a route keyed by its lowercased id, so a later line
 * with the same id replaces an earlier one. After a complete read the routes are sorted and stored
 * in the application. The receiver then gets is_ok and a code based on the read alone, and the
 * error is always null.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.sort.ProviderComparator;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.lookup.net.UrlBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GetCitiesRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(final String domain, final String cityId, final String request, final Context context, final ResultReceiver receiver, final Bundle params) {
        HashMap<String, Route> providers = new HashMap<String, Route>();
        boolean loaded = false;

        try {
            // Unlike the other requests here, this URL is built without a domain or city id.
            URLConnection connection = UrlBuilder.buildUrl(request, true).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String data;
                while((data = reader.readLine()) != null) {
                    try {
                        // For "[id=MSK][title=Moscow][tellen=10]" the route gets id "msk", title
                        // "Moscow" and phone length 10.
                        Matcher matcher = Pattern.compile("\\[([^\\]]+)\\]").matcher(data);
                        Route city = new Route();
                        while(matcher.find()) {
                            String item = matcher.group(1);
                            // The limit of 2 lets a value itself contain '='; a pair with no '='
                            // is skipped.
                            String[] itemData = item.split("=", 2);
                            if(itemData.length != 2) {
                                continue;
                            }
                            try {
                                // Keys are matched case-insensitively after trimming, and unknown
                                // keys are ignored.
                                String caption = itemData[0].trim().toLowerCase();
                                String value = itemData[1].trim();
                                // A tellen value that is not an integer throws and drops only that
                                // pair, and the rest of the line still applies.
                                if(caption.equals("id"))
                                    city.setId(value.toLowerCase());
                                else if(caption.equals("title"))
                                    city.setTitle(value);
                                else if(caption.equals("url"))
                                    city.setUrl(value);
                                else if(caption.equals("telpref"))
                                    city.setPhonePrefix(value);
                                else if(caption.equals("tellen"))
                                    city.setPhoneLength(Integer.parseInt(value));
                                else if(caption.equals("money"))
                                    city.setCurrency(value);
                            } catch(Exception ie) {}
                        }
                        String id = city.getId();
                        // A line with no id, including one with no brackets at all, is dropped.
                        if(!TextUtils.isEmpty(id)) {
                            providers.put(id, city);
                        }
                    } catch(Exception e) {}
                }
            } catch(Exception e) {
                throw new Exception();
            } finally {
                reader.close();
            }

            loaded = true;
        }
        catch(Exception e) {}

        ArrayList<Route> items = new ArrayList<Route>();
        for(Route item : providers.values()) {
            items.add(item);
        }
        // The sorted list is stored only after a complete read, so partial data never replaces the
        // earlier providers.
        Collections.sort(items, new ProviderComparator());
        if (loaded)
            RutaxiOnlineApplication.from(context).setProviders(items);
        Bundle resultData = new Bundle();
        resultData.putBoolean("is_ok", loaded);
        // Neither path produces error text, so callers must rely on is_ok.
        resultData.putString("error", null);
        sendResult(loaded ? 0 : 1, resultData);
    }
}
