/*
 * Builds the query string of a card-removal request, using type "card" with the fixed action
 * "remove" and the card's mask. The usual credentials, encoding marker and optional language
 * follow.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

/**
 * Removes the bound card with the given mask.
 */
public class NoticeRequestBuilder {
    public String buildUrl(String login, String password, String card) {
        StringBuilder request = new StringBuilder(30);
        request.append("t=card");
        request.append("&action=remove");
        request.append("&card_mask=");
        // The mask is appended without encoding, unlike the credentials after it.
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
