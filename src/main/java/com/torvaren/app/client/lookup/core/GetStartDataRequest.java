package com.torvaren.app.client.lookup.core;

import android.content.Context;
import android.os.Bundle;

import com.torvaren.app.client.api.query.PairRequestBuilder;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.core.result.FilterState;
import com.torvaren.app.client.lookup.net.UrlBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLConnection;

/**
 * Stateless helper: one blocking request per call, so it must not run on the UI thread.
 */
public class GetStartDataRequest {

    /**
     * Выполнить запрос к серверу и разобрать первую строку ответа.
     * При ошибке — возвращает exchangeError=true.
     */
    public static FilterState fetchStatus(String login, String password){
            FilterState filterState = new FilterState();
        try {
            String address = PairRequestBuilder.buildUrl(login, password);
            URLConnection uc = UrlBuilder.buildUrl(address, false).openConnection();
            UrlBuilder.applySslSocketFactory(uc);
            BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "utf-8"));
            try {
                String block;
                if ((block = reader.readLine()) != null) {
                    // Splits on the first run of spaces only, so "1 New Town" gives
                    // checkStatus=true and message "New Town"; a lone "0" gives checkStatus=false
                    // and no name.
                    String[] split = block.trim().split(" +", 2);
                    if (split.length > 0) {
                        filterState.checkStatus = split[0].trim().equals("1");
                        if (split.length > 1)
                            filterState.message = split[1].trim();
                    }
                }
            } catch (Exception e) {
                // Rethrown so read errors reach the outer handler and set exchangeError, while
                // finally still closes the reader.
                throw new Exception();
            } finally {
                reader.close();
            }
        }catch (Exception ex){
            // Any failure, including a bad address, an unreachable host or a read error, ends here
            // and marks the exchange error; a successful read leaves exchangeError at its default.
            filterState.exchangeError = true;
        }
        return filterState;
    }

    /**
     * Checks the stored account at the central server and keeps the outcome for the start screen:
     * "is_exchange_error" when the server could not be asked, "check_status" when it took the
     * account. Delivered to the listeners under requestId.
     */
    public static void load(int requestId, boolean byUser, String domain, String cityId, String login, String password, Context context) {
        FilterState state = fetchStatus(login, password);
        Bundle result = new Bundle();
        result.putInt("request_id", requestId);
        result.putBoolean("is_exchange_error", state.exchangeError);
        result.putBoolean("check_status", state.checkStatus);
        RutaxiOnlineApplication.from(context).setStartResult(result);
    }
}
