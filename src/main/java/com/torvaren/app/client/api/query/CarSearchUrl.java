/*
 * Builds the query string for a t=6 search, carrying the encoded credentials, the search text and
 * an optional kind filter, plus the app language when set.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class CarSearchUrl {
    public String buildUrl(String login, String password, String query, String kind) {
        StringBuilder request = new StringBuilder();
        request.append("t=6");
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&w=");
        // The query text is appended as given, with no encoding step, unlike login and password.
        request.append(query);
        // A null or empty kind leaves out the f pair altogether.
        if (!TextUtils.isEmpty(kind)) {
            request.append("&f=");
            request.append(kind);
        }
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
