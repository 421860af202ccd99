/*
 * Builds the query string for the myobjs request from the user's credentials, with UTF-8 and the
 * app language when set.
 */
package com.torvaren.app.client.api.query;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class ObjectsUrl {
    public String buildUrl(String login, String password) {
        StringBuilder request = new StringBuilder();
        // Login and password are concatenated in as given, without Uri.encode.
        request.append("t=myobjs&l="+login+"&p="+password);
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
