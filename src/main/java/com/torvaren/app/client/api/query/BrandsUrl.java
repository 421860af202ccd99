/*
 * Builds, through a static method that needs no instance, the query string asking for all brands,
 * with a version pair chosen by build flavor and an optional language pair.
 */
package com.torvaren.app.client.api.query;

import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class BrandsUrl {
    public static String buildUrl() {
        StringBuilder request = new StringBuilder();
        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        request.append("t=brands&a=all&enc=utf8");
        // Only the Rutaxi and Jetax flavors get a version pair; any other flavor sends the request
        // without one.
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) request.append("&version=4.2.3");
        else if (AppConfig.flavor == AppBrand.Flavor.Jetax) request.append("&version=4.100.133");

        if (language != null) {
            request.append("&lang=");
            request.append(language);
        }
        return request.toString();
    }
}
