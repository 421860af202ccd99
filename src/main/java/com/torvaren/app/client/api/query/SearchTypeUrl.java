/*
 * Builds, through a static method, the t=61 query string for a given search type, with login,
 * password and type concatenated as given, then the app language when set.
 */
package com.torvaren.app.client.api.query;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class SearchTypeUrl {
    public static String buildUrl(String type, String login, String password) {
        StringBuilder request = new StringBuilder();
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        request.append("t=61&l=" + login+"&p="+password+"&type="+type+"&enc=utf8");
        if (language != null) {
            request.append("&lang=");
            request.append(language);
        }
        return request.toString();
    }
}
