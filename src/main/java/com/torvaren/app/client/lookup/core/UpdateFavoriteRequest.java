/*
 * Hands the whole answer to a favourite update to the application, where the screens read it.
 */
package com.torvaren.app.client.lookup.core;

import android.os.Bundle;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.ExchangeRequestHandler;

/**
 * Saves the changes of a favourite address.
 */
public class UpdateFavoriteRequest extends ExchangeRequestHandler {

    @Override
    protected void onExchangeResult(RutaxiOnlineApplication app, Bundle resultData) {
        // The bundle is stored as it came, with no keys read or checked here.
        app.setUpdateFavoriteResult(resultData);
    }
}
