/*
 * Builds the query string of a "gps" request from the order id and coordinates, followed by the
 * URL-encoded credentials, the fixed "enc=utf8" marker and the application's language when it has
 * one. Only the query part is returned, with no host and no leading '?'.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

/**
 * Sends the client's location for an order.
 */
public class CountRequestBuilder {
    public String buildUrl(String login, String password, String orderId, String latitude, String longitude) {
        StringBuilder request = new StringBuilder(30);
        request.append("t=gps");
        request.append("&order_id=");
        request.append(orderId);
        request.append("&lat=");
        request.append(latitude);
        request.append("&lon=");
        request.append(longitude);
        request.append("&l=");
        // Uri.encode percent-encodes the login and password, so an '&' or '=' in them cannot split
        // the query; the order id and coordinates go in as given.
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&enc=");
        request.append("utf8");
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        // With a null language the lang pair is left out, so the query ends at "&enc=utf8"; with
        // "ru" it ends "&enc=utf8&lang=ru".
        if (null != language) {
            request.append("&lang=");
            request.append(language);
        }
        return request.toString();
    }
}
