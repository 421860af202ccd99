/*
 * Builds the query string of a "tips" request: the order id and tip amount, then the encoded login
 * and password, "enc=utf8" and, when the application reports a language, a lang pair.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

/**
 * Sends tips for the driver of an order.
 */
public class ExtraPairRequestBuilder {
    public String buildUrl(String login, String password, String orderId, String tips) {
        StringBuilder request = new StringBuilder(30);
        request.append("t=tips");
        request.append("&order_id=");
        request.append(orderId);
        request.append("&tips=");
        // The tips string is appended as given, without encoding, so it should already be a plain
        // value such as "50".
        request.append(tips);
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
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
