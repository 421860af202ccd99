/*
 * Reuses the shared exchange handling and only routes its result bundle to the application's
 * add-favourite result.
 */
package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Adds a favourite address.
 */
public class AddFavoriteRequest extends ExchangeRequestHandler {

    /**
     * The bundle is handed over as received, with no checking or copying here.
     */
    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        app.setAddFavoriteResult(resultData);
    }
}
