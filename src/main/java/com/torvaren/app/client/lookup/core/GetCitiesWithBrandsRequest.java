package com.torvaren.app.client.lookup.core;

import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.lookup.core.result.TariffFilter;
import com.torvaren.app.client.lookup.core.TownFetcher;

public final class GetCitiesWithBrandsRequest {

    /**
     * Reloads towns and stores their tariffs only when the failed flag is false, then notifies
     * with arg in every case.
     */
    public static void load(final int requestId) {
        TariffFilter townResult = TownFetcher.fetchTowns();
        if(!townResult.failed) {
            RutaxiOnlineApplication.getInstance().setProviders(townResult.cities);
        }

        RutaxiOnlineApplication.getInstance().onTariffsLoaded(requestId);
    }
}
