/*
 * Reuses the shared exchange handling and routes the result bundle of a history deletion to the
 * application.
 */
package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Deletes an order from the history.
 */
public class DeleteHistoryRequest extends ExchangeRequestHandler {

    /**
     * The bundle is passed unchanged to setRemoveHistoryResult.
     */
    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        app.setRemoveHistoryResult(resultData);
    }
}
