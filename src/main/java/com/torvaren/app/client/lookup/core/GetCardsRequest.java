/*
 * Loads the user's saved cards from a city server, whose first response line holds a status, an
 * optional middle token and a list of cards. Each card is two fields separated by "|", with "&&"
 * between cards. The application receives a Result that counts as successful only when the read
 * completed and the status was "1". The receiver's is_ok and code reflect only whether the read
 * completed.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.CardInfo;
import com.torvaren.app.client.data.other.Result;
import com.torvaren.app.client.lookup.net.UrlBuilder;
import com.torvaren.rto.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.util.ArrayList;

public final class GetCardsRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(final String domain, final String cityId, final String request, final Context context, final ResultReceiver receiver, final Bundle params) {
        ArrayList<CardInfo> cards = new ArrayList<CardInfo>();
        boolean loaded = false;
        String error = null;
        boolean parsed = false;

        try {
            URLConnection connection = UrlBuilder.buildCityUrl(domain, cityId, request).openConnection();
            UrlBuilder.applySslSocketFactory(connection);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            try {
                String data;
                String[] codes;
                String cardsResult;
                String[] cardsSplit;
                String zone;
                String[] cardFields;
                if((data = reader.readLine()) != null) {
                    // Because the split happens on every run of spaces, a non-"1" status has only
                    // its second token as the error, and a success line with more than three
                    // tokens yields no cards.
                    codes = data.split(" +");
                    if(codes.length > 0) {
                        parsed = codes[0].equals("1");
                        if(!parsed && codes.length > 1) {
                            error = codes[1];
                        } else if(parsed && codes.length > 1) {
                            cardsResult = null;
                            // With three tokens the middle one is skipped and the third holds the
                            // cards; with two tokens the second does.
                            if(codes.length == 3) {
                                zone = codes[1];
                                cardsResult = codes[2];
                            } else if(codes.length == 2) {
                                cardsResult = codes[1];
                            }

                            if(!TextUtils.isEmpty(cardsResult)) {
                                // For "1 A|Visa&&B|Master" this gives CardInfo("A", "Visa") and
                                // CardInfo("B", "Master"); empty entries and entries without a "|"
                                // are skipped.
                                cardsSplit = cardsResult.split("&&");
                                if(cardsSplit.length > 0) {
                                    for(String cardData : cardsSplit) {
                                        if(!TextUtils.isEmpty(cardData)) {
                                            cardFields = cardData.split("\\|");
                                            if(cardFields.length > 1) {
                                                cards.add(new CardInfo(cardFields[0], cardFields[1]));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch(Exception e) {
                throw new Exception();
            } finally {
                reader.close();
            }

            loaded = true;
        }
        catch(Exception e) {}

        if(!loaded) {
            error = context.getString(R.string.executors_network_error);
        }
        Bundle resultData = new Bundle();
        // is_ok is true after any complete read, even when the server reported a failure; the
        // Result built below carries the stricter flag.
        resultData.putBoolean("is_ok", loaded);
        resultData.putString("error", error);
        RutaxiOnlineApplication.from(context).onCardsLoaded(new Result(loaded && parsed, cards, error), true);
        sendResult(loaded ? 0 : 1, resultData);
    }
}
