package com.torvaren.app.client.api.query;

import com.torvaren.app.client.application.RutaxiOnlineApplication;

public class CardListUrl {
    public String buildUrl(String login, String password) {
        StringBuilder request = new StringBuilder(30);
        request.append("t=card");
        request.append("&action=list");
        request.append("&l=");
        request.append(login);
        request.append("&p=");
        request.append(password);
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
