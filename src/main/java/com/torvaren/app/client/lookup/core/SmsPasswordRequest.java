package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.ExchangeRequestHandler;
import com.torvaren.app.client.lookup.net.UrlBuilder;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Sends the password received by SMS; the status reaches the sender only.
 */
public class SmsPasswordRequest extends ExchangeRequestHandler {

    /**
     * Account requests go to the central server: the screens send them before a city is known.
     */
    @Override
    protected URL buildUrl(String domain, String cityId, String request) throws MalformedURLException {
        return UrlBuilder.buildUrl(request, false);
    }
}
