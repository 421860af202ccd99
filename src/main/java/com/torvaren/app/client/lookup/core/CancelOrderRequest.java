package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Cancels an order; the status is read by the order screen.
 */
public class CancelOrderRequest extends ExchangeRequestHandler {

    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        app.setCancelOrderResult(resultData);
    }
}
