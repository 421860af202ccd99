/*
 * Builds the query string for the card request with action=pay, naming the order and the card mask
 * to charge, then the encoded credentials and the optional language.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class CardPayUrl {
    public String buildUrl(String login, String password, String orderId, String card) {
        StringBuilder request = new StringBuilder(30);
        request.append("t=card");
        request.append("&action=pay");
        request.append("&order_id=");
        // Order id and card mask go in as given, unlike login and password, which pass through
        // Uri.encode.
        request.append(orderId);
        request.append("&card_mask=");
        request.append(card);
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
