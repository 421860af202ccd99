/*
 * Joins latitude and longitude, as given, into a UTF-8 geocode query string.
 */
package com.torvaren.app.client.api.query;

public class GeocodeUrl {
    public String buildUrl(String latitude, String longitude) {
        return "t=geocode&lat=" + latitude + "&lon=" + longitude + "&enc=utf8";
    }
}
