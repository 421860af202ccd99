/*
 * Turns the server's answer to a tips send into a reply-message status and stores it on the
 * application.
 */
package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.ReplyMessage;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Sends tips for the driver of an order.
 */
public class SendTipsRequest extends ExchangeRequestHandler {

    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        // A missing "is_ok" reads as false, and a missing "error" reads as null.
        app.setSendTipsStatus(new ReplyMessage(resultData.getBoolean("is_ok"), resultData.getString("error")));
    }
}
