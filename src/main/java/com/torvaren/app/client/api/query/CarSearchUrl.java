package com.torvaren.app.client.api.query;

import android.net.Uri;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class CarSearchUrl {
    public String buildUrl(String login, String password, String width, String distance) {
        StringBuilder request = new StringBuilder();
        request.append("t=6");
        request.append("&l=");
        request.append(Uri.encode(login));
        request.append("&p=");
        request.append(Uri.encode(password));
        request.append("&w=");
        request.append(width);
        if (!TextUtils.isEmpty(distance)) {
            request.append("&f=");
            request.append(distance);
        }
        request.append("&enc=");
        request.append("utf8");

        String language = RutaxiOnlineApplication.getInstance().getLanguage();
        if (language != null) {
            request.append("&lang=");
            request.append(language);
        }
        return request.toString();
    }
}
