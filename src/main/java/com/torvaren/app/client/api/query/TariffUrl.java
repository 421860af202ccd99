/*
 * Builds the t=42 query string for tariffs, with the encoded credentials, UTF-8, a fixed version
 * pair and the app language when one is set.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class TariffUrl {

    public String buildUrl(String login, String password) {
        // 30 is only the builder's starting capacity; longer strings grow it.
        StringBuilder request = new StringBuilder(30);
        request.append("t=42");
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&enc=");
        request.append("utf8");
        request.append("&version=4.2.4");
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        if (null != language) {
            request.append("&lang=");
            request.append(language);
        }
        return request.toString();
    }
}
