/*
 * Turns the shared exchange result into a StatusMessage for the session, keeping only the is_ok
 * flag and the error text. Bundle.getBoolean gives false when is_ok is absent.
 */
package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.StatusMessage;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Pays an order with a bound card.
 */
public class PayRequest extends ExchangeRequestHandler {

    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        app.setPayStatus(new StatusMessage(resultData.getBoolean("is_ok"), resultData.getString("error")));
    }
}
