/*
 * Turns the shared exchange result into a ResultMessage kept by the session, carrying only is_ok
 * and the error text. A missing is_ok reads as false, and a missing error as null.
 */
package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.ResultMessage;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Removes a bound card.
 */
public class RemoveCardRequest extends ExchangeRequestHandler {

    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        app.setRemoveCardResult(new ResultMessage(resultData.getBoolean("is_ok"), resultData.getString("error")));
    }
}
