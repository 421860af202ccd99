/*
 * Builds the t=17 query string with with_promo=yes and the app language when set; unlike the other
 * builders here it adds no enc pair.
 */
package com.torvaren.app.client.api.query;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class PromoUrl {
    public String buildUrl() {
        StringBuilder request = new StringBuilder();
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        request.append("t=17&with_promo=yes");

        if (language != null) {
            request.append("&lang=");
            request.append(language);
        }
        return request.toString();
    }
}
