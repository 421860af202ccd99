/*
 * Handles five of the actions WorkService defines, using WorkService's key constants and the same
 * argument order for each task, and ignores every other action. Being a separate IntentService, it
 * has its own queue and worker thread, so these intents are not held behind work queued in
 * WorkService.
 */
package com.torvaren.app.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torvaren.app.client.net.tasks.GetAirportsAndStationsTask;
import com.torvaren.app.client.net.tasks.GetCitiesWithBrandsTask;
import com.torvaren.app.client.net.tasks.GetFavoritesTask;
import com.torvaren.app.client.net.tasks.GetHistoryTask;
import com.torvaren.app.client.net.tasks.GetPromoCodesTask;

public class WorkService2 extends IntentService {
    /**
     * The worker thread gets the same name as WorkService's. The name has no effect on which
     * intents reach this service.
     */
    public WorkService2() {
        super("WorkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A null or empty action ends handling with no task started.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // These are the same extras WorkService reads, fetched with its constants. Missing ones
        // are null.
        ResultReceiver resultReceiver = intent.getParcelableExtra(WorkService.STATUS_RECEIVER);
        String request = intent.getStringExtra(WorkService.REQUEST_EXTRA);
        String domain = intent.getStringExtra(WorkService.DOMAIN_EXTRA);
        String cityId = intent.getStringExtra(WorkService.PARAM_CITY_ID);
        // Only these five actions are matched. Any other action, including the rest of
        // WorkService's actions, is dropped with no effect.
        if (action.equals(WorkService.ACTION_GET_FAVORITES)) {
            try {
                new GetFavoritesTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(WorkService.ACTION_GET_HISTORY)) {
            try {
                new GetHistoryTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(WorkService.ACTION_GET_CITIES_WITH_BRANDS)) {
            try {
                // Only the request id is forwarded, defaulting to 0 when absent. The receiver read
                // above is not passed.
                GetCitiesWithBrandsTask.run(
                        intent.getIntExtra(WorkService.PARAM_REQUEST_ID,
                                0)
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(WorkService.ACTION_GET_AIRPORTS_AND_STATIONS)) {
            try {
                GetAirportsAndStationsTask.run(
                        // int request_id, String url, String city_code, String login, String password, Context context
                        intent.getIntExtra(WorkService.PARAM_REQUEST_ID, 0),
                        domain,
                        cityId,
                        intent.getStringExtra(WorkService.PARAM_LOGIN),
                        intent.getStringExtra(WorkService.PARAM_PASSWORD),
                        getApplicationContext()
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(WorkService.ACTION_GET_PROMO_CODES)) {
            try {
                // The city id fills both the city id and request slots, and REQUEST_EXTRA is
                // ignored, exactly as in WorkService.
                new GetPromoCodesTask().execute(
                        domain,
                        cityId,
                        cityId,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        }
    }
}
