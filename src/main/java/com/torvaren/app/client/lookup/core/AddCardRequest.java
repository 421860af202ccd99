/*
 * Fetches the server's one-line reply for adding a card. The reply is split into a status and a
 * text: the text becomes the page address on success or the error otherwise. The outcome is stored
 * in the application and reported to the receiver.
 */
package com.torvaren.app.client.lookup.core;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.AddCardResult;
import com.torvaren.app.client.lookup.BaseNetworkService;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;

/**
 * Asks where a card is added: "1 <address of the page>" or "0 <error>".
 */
public final class AddCardRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain, String cityId, String request, Context context, ResultReceiver receiver, Bundle parameters) {
        boolean success = false;
        String text = null;
        boolean loaded = false;
        try {
            URLConnection connection = UrlBuilder.buildCityUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String line = reader.readLine();
                if (line != null) {
                    // The split limit of 2 keeps any spaces inside the text, so "1  pay page"
                    // gives "1" and "pay page".
                    String[] codes = line.trim().split(" +", 2);
                    success = codes[0].equals("1");
                    if (codes.length > 1)
                        text = codes[1].trim();
                }
            } finally {
                reader.close();
            }
            loaded = true;
        } catch (Exception e) { }

        // This runs only when the connection or read threw, and it replaces any partial text with
        // the network error message.
        if (!loaded)
            text = context.getString(R.string.executors_network_error);
        boolean isOk = loaded && success;
        // "0 Card declined" stores a failed result whose error text is "Card declined". An empty
        // reply is counted as loaded but unsuccessful, with null text.
        RutaxiOnlineApplication.from(context).setAddCardResult(new AddCardResult(isOk, isOk ? text : null, isOk ? null : text));

        Bundle data = new Bundle();
        data.putBoolean("is_ok", isOk);
        // Code 1 means only that no reply was read. A server refusal still sends 0, and the
        // server's verdict travels in is_ok.
        finish(loaded ? 0 : 1, data);
    }
}
