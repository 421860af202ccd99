/*
 * Builds the t=13 query string with version=2, the Uri-encoded login and the app language when
 * set; it carries no password and, unlike CallMeUrl, no callme flag.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class SupportUrl {

    public String buildUrl(String login) {
        StringBuilder request = new StringBuilder();
        request.append("t=13");
        request.append("&version=2");
        request.append("&l=");
        request.append(Uri.encode(login));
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
