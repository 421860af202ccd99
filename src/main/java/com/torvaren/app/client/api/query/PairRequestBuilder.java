/*
 * Builds the query string of a "test" request, which carries only the encoded credentials, the
 * encoding marker and an optional language.
 */
package com.torvaren.app.client.api.query;

import android.net.Uri;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

/**
 * Checks a phone (login) and password at the central server; "1 text" or "0 error" answers.
 */
public class PairRequestBuilder {
    /**
     * Unlike the other builders, this method is static, so it can be called without creating a
     * builder instance.
     */
    public static String buildUrl(String login, String password) {
        StringBuilder request = new StringBuilder(30);
        request.append("t=test");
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
