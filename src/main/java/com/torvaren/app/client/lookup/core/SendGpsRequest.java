/*
 * Turns the server's answer to a location send into an error-message status and stores it on the
 * application.
 */
package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.ErrorMessage;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Sends the client's location for an order.
 */
public class SendGpsRequest extends ExchangeRequestHandler {

    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        // If "is_ok" is missing it reads as false, so the status is stored as failed.
        app.setSendLocationStatus(new ErrorMessage(resultData.getBoolean("is_ok"), resultData.getString("error")));
    }
}
