package com.torvaren.app.client.api.query;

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
        request.append(tips);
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
