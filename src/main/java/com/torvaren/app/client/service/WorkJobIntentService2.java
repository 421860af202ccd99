/*
 * Runs queued background work for a small set of lookup actions. It reads the action and the
 * extras the caller packed into the intent, then passes them to the matching request class
 * together with the application context. enqueue puts intents on JobIntentService's queue under
 * job id 1002, and onHandleWork is then called for each one off the main thread. An intent with a
 * null or empty action is dropped, and an action that matches no branch does nothing; in both
 * cases the receiver gets no message. An exception thrown by a request class is caught and
 * reported to the receiver, if there is one, with result code 1.
 */
package com.torvaren.app.client.service;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.torvaren.app.client.lookup.core.GetHistoryRequest;
import com.torvaren.app.client.lookup.core.GetFavoritesRequest;
import com.torvaren.app.client.lookup.core.GetAirportsAndStationRequest;
import com.torvaren.app.client.lookup.core.GetPromoCodesRequest;
import com.torvaren.app.client.lookup.core.GetCitiesWithBrandsRequest;

import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_AIRPORTS_AND_STATION;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_CITIES_WITH_BRANDS;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_FAVORITES;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_HISTORY;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_PROMO_CODES;
import static com.torvaren.app.client.service.WorkJobIntentService.DOMAIN;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_CITY_ID;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_LOGIN;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_PASSWORD;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_REQUEST_ID;
import static com.torvaren.app.client.service.WorkJobIntentService.REQUEST;
import static com.torvaren.app.client.service.WorkJobIntentService.STATUS_RECEIVER;

public class WorkJobIntentService2 extends JobIntentService {

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService needs every enqueueWork call for one service class to use the same job
        // id, so 1002 must stay fixed for all work sent to this class.
        enqueueWork(context, WorkJobIntentService2.class, 1002, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            // This is null when the intent was built without STATUS_RECEIVER, as with
            // RequestDispatcher.createIntent, which the cities action uses; the failure path
            // checks for that before sending.
            ResultReceiver receiver = intent.getParcelableExtra(STATUS_RECEIVER);
            String request = intent.getStringExtra(REQUEST);
            String domain = intent.getStringExtra(DOMAIN);
            // PARAM_CITY_ID carries the city key set by RequestDispatcher.
            String cityId = intent.getStringExtra(PARAM_CITY_ID);

                // One try covers every branch, so an exception from any request class, or from
                // reading its arguments, ends the job here instead of escaping onHandleWork.
                try {
                    if (action.equals(ACTION_GET_FAVORITES)) {
                            new GetFavoritesRequest().execute(domain, cityId, request,
                                    getApplicationContext(), receiver, null);
                        } else if (action.equals(ACTION_GET_HISTORY)) {
                            new GetHistoryRequest().execute(domain, cityId, request,
                                    getApplicationContext(), receiver, null);
                        } else if (action.equals(ACTION_GET_CITIES_WITH_BRANDS)) {
                            // A missing PARAM_REQUEST_ID reads as 0. The dispatcher starts
                            // numbering at 1, so 0 does not match a request it has handed out.
                            int requestId = intent.getIntExtra(PARAM_REQUEST_ID, 0);
                            GetCitiesWithBrandsRequest.load(requestId);
                        } else if (action.equals(ACTION_GET_AIRPORTS_AND_STATION)) {
                            int requestId = intent.getIntExtra(PARAM_REQUEST_ID, 0);
                            String login = intent.getStringExtra(PARAM_LOGIN);
                            String password = intent.getStringExtra(PARAM_PASSWORD);
                            GetAirportsAndStationRequest.load(requestId, domain, cityId, login, password,
                                    getApplicationContext());
                        } else if (action.equals(ACTION_GET_PROMO_CODES)) {
                            // The city key is passed in both the id and the request
                            // positions, because this action is sent without a REQUEST extra.
                            new GetPromoCodesRequest().execute(domain, cityId, cityId,
                                    getApplicationContext(), receiver, null);
                        }
                } catch (Exception ex) {
                    // a failed job is reported to the receiver, when there is one, with no bundle
                    if (receiver != null) receiver.send(1, null);
                }
        }
    }
}
