/*
 * Builds the query string for the card request with action=add, carrying the login and password
 * percent-encoded by Uri.encode and the app language when one is set.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class CardAddUrl {
    public String buildUrl(String login, String password) {
        // The capacity of 30 is only a starting size; the builder grows as the string gets longer.
        StringBuilder request = new StringBuilder(30);
        request.append("t=card");
        request.append("&action=add");
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&enc=");
        request.append("utf8");

        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        if (language != null) {
            request.append("&lang=");
            request.append(language);
        }

        return request.toString();
    }
}
