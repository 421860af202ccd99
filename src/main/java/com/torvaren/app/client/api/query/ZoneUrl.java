/*
 * Builds the t=5 query string with the encoded credentials, the given id as z and the app language
 * when set.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class ZoneUrl {

    public String buildUrl(String login, String password, String orderId) {
        StringBuilder request = new StringBuilder();
        request.append("t=5");
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&z=");
        // Unlike the order ids in DeleteUrl and CardPayUrl, this id passes through Uri.encode, so
        // reserved characters such as '&' become %26.
        request.append(Uri.encode(orderId));
        request.append("&enc=");
        request.append("utf8");
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        if (null != language) {
            request.append("&lang=");
            request.append(language);
        }
        return request.toString();
    }
}
