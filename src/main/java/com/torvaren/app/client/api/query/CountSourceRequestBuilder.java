/*
 * Builds the query string of a "rating" request for an order. It follows the same credential,
 * encoding and language tail as the other builders, and adds an optional comment between the
 * rating and the login.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

/**
 * Sends the rating (and a comment) of a finished order.
 */
public class CountSourceRequestBuilder {
    public String buildUrl(String login, String password, String orderId, String comment, int rating) {
        StringBuilder request = new StringBuilder(30);
        request.append("t=rating");
        request.append("&order_id=");
        request.append(orderId);
        request.append("&rating=");
        // The int is appended in decimal, so a rating of 5 gives "&rating=5".
        request.append(rating);
        // TextUtils.isEmpty is true for both null and "", so a missing comment leaves out the
        // whole cm pair.
        if (!TextUtils.isEmpty(comment)) {
            try {
                request.append("&cm=");
                // URLEncoder produces form encoding, so a space becomes '+', whereas the
                // Uri.encode used for the credentials gives "%20".
                request.append(URLEncoder.encode(comment, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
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
