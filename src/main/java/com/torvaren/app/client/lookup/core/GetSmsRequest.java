package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;
import com.torvaren.app.client.lookup.net.UrlBuilder;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks for the password by SMS.
 */
public class GetSmsRequest extends ExchangeRequestHandler {

    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        // The screens show the server's text on success too, where they read "error".
        if (resultData.getBoolean("is_ok"))
            resultData.putString("error", resultData.getString("message"));
        app.setSmsResult(resultData);
    }

    /**
     * Account requests go to the central server: the screens send them before a city is known.
     */
    @Override
    protected URL buildUrl(String domain, String cityId, String request) throws MalformedURLException {
        return UrlBuilder.buildUrl(request, false);
    }
}
