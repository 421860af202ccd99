/*
 * Builds the query-parameter string for a brands request flagged intro=yes in UTF-8; the lang pair
 * is added only when the application reports a non-null language.
 */
package com.torvaren.app.client.api.query;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class BrandsIntroUrl {
    public String buildUrl() {
        StringBuilder request = new StringBuilder();
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        request.append("t=brands");
        request.append("&intro=yes");
        request.append("&enc=");
        request.append("utf8");
        if (null != language) {
            request.append("&lang=");
            request.append(language);
        }

        return request.toString();
    }
}
