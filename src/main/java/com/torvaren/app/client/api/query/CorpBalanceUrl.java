/*
 * Builds the query string for the corp request with action=balance, using the corporate login and
 * password rather than the user's, plus the app language when set.
 */
package com.torvaren.app.client.api.query;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class CorpBalanceUrl {
    public String buildUrl(String corpLogin, String corpPassword) {
        StringBuilder request = new StringBuilder();
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        request.append("t=corp");
        request.append("&cl=");
        // Both corporate values are appended as given, with no encoding step.
        request.append(corpLogin);
        request.append("&cp=");
        request.append(corpPassword);
        request.append("&action=balance");
        request.append("&enc=");
        request.append("utf8");
        if (null != language) {
            request.append("&lang=");
            request.append(language);
        }

        return request.toString();
    }
}
