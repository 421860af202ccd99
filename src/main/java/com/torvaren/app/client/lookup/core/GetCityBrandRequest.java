/*
 * Runs a tariff fetch through CarListFetcher for the given domain, city and request, then hands
 * finish a Bundle holding an is_ok flag and, when the fetch reports failure, a localized network
 * error text under the error key.
 */
package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.lookup.BaseNetworkService;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.torvaren.app.client.lookup.core.CarListFetcher;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.rto.R;

import java.util.ArrayList;

/**
 * Fetches tariffs into a local list and reports only success or failure in the result bundle.
 */
public final class GetCityBrandRequest extends BaseNetworkService {

    @Override
    protected void handleRequest(String domain,
                                 String cityId,
                                 String request,
                                 Context context,
                                 ResultReceiver receiver,
                                 Bundle parameters) {
        Bundle data = null;

        ArrayList<Order> list = new ArrayList<Order>();

        data = new Bundle();

        // The boolean from fetchTariffs alone decides what goes into the bundle.
        if (CarListFetcher.fetchTariffs(domain, cityId, request, list)) {
            data.putBoolean("is_ok", true);
        } else {
            data.putBoolean("is_ok", false);
            data.putString("error", context
                    .getString(R.string.executors_network_error));
        }

        // The result code is 0 in both branches, so a receiver must read is_ok to tell success
        // from failure.
        finish(0, data);
    }

}
