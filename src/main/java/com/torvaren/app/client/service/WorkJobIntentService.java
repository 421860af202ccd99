/*
 * Runs network requests in the background, one queued intent at a time, choosing the request by
 * the intent's action string. A caller builds an intent with one of the ACTION constants plus
 * extras under the key constants, and enqueues it through startWork. onHandleWork reads the shared
 * extras once and then calls the matching request class. Most requests are called as
 * execute(domain, cityId, request, context, receiver, args), so they report back through the
 * caller's ResultReceiver. Three actions instead call a static load method that takes no receiver,
 * and an empty or unknown action does nothing and sends nothing.
 */
package com.torvaren.app.client.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.torvaren.app.client.lookup.core.AddCardRequest;
import com.torvaren.app.client.lookup.core.AddFavoriteRequest;
import com.torvaren.app.client.lookup.core.CancelOrderRequest;
import com.torvaren.app.client.lookup.core.DeleteFavoriteRequest;
import com.torvaren.app.client.lookup.core.DeleteHistoryRequest;
import com.torvaren.app.client.lookup.core.EditFavoriteRequest;
import com.torvaren.app.client.lookup.core.GeocodingRequest;
import com.torvaren.app.client.lookup.core.GetAddressObjectsRequest;
import com.torvaren.app.client.lookup.core.GetAirportsAndStationRequest;
import com.torvaren.app.client.lookup.core.GetCardsRequest;
import com.torvaren.app.client.lookup.core.GetCitiesRequest;
import com.torvaren.app.client.lookup.core.GetCitiesWithBrandsRequest;
import com.torvaren.app.client.lookup.core.GetCityBrandRequest;
import com.torvaren.app.client.lookup.core.GetCorpBalanceRequest;
import com.torvaren.app.client.lookup.core.GetFavoritesRequest;
import com.torvaren.app.client.lookup.core.GetHistoryRequest;
import com.torvaren.app.client.lookup.core.GetOrdersStateRequest;
import com.torvaren.app.client.lookup.core.GetPriceRequest;
import com.torvaren.app.client.lookup.core.GetPromoCodesRequest;
import com.torvaren.app.client.lookup.core.GetSmsRequest;
import com.torvaren.app.client.lookup.core.GetStartDataRequest;
import com.torvaren.app.client.lookup.core.GetTariffsInfoRequest;
import com.torvaren.app.client.lookup.core.GetTariffsIntroRequest;
import com.torvaren.app.client.lookup.core.ListenPasswordRequest;
import com.torvaren.app.client.lookup.core.OrderRequest;
import com.torvaren.app.client.lookup.core.PayRequest;
import com.torvaren.app.client.lookup.core.RemoveCardRequest;
import com.torvaren.app.client.lookup.core.SecondaryGeocodingRequest;
import com.torvaren.app.client.lookup.core.SendGpsRequest;
import com.torvaren.app.client.lookup.core.SendTipsRequest;
import com.torvaren.app.client.lookup.core.SetRatingRequest;
import com.torvaren.app.client.lookup.core.SmsPasswordRequest;
import com.torvaren.app.client.lookup.core.TestHttpInfoRequest;
import com.torvaren.app.client.lookup.core.TestPasswordRequest;
import com.torvaren.app.client.lookup.core.UpdateFavoriteRequest;

public class WorkJobIntentService extends JobIntentService {

    /**
     * Key for the caller's ResultReceiver extra. The same receiver object is passed to every
     * execute call and to the failure report in the catch block, and it may be absent.
     */
    public static final String STATUS_RECEIVER = "com.torvaren.rto".concat(".STATUS_RECEIVER");
    /**
     * Every action value is the package prefix followed by a dot and a suffix. onHandleWork
     * matches the intent's action against these values with equals, so an intent must carry the
     * exact string; an action that matches none is accepted but does nothing.
     */
    public static final String ACTION_GET_CITIES = "com.torvaren.rto".concat(".ACTION_GET_CITIES");

    /**
     * Actions from here through ACTION_DELETE_HISTORY go to execute with the domain, city and
     * request extras. ACTION_GEOCODING, ACTION_SMS_PASSWORD and ACTION_DELETE_HISTORY differ, as
     * noted in onHandleWork.
     */
    public static final String ACTION_GET_ADDRESS_OBJECTS = "com.torvaren.rto".concat(".ACTION_GET_ADDRESS_OBJECTS");
    public static final String ACTION_GET_FAVORITES = "com.torvaren.rto".concat(".ACTION_GET_FAVORITES");
    public static final String ACTION_GET_HISTORY = "com.torvaren.rto".concat(".ACTION_GET_HISTORY");
    public static final String ACTION_GET_ORDERS_STATE = "com.torvaren.rto".concat(".ACTION_GET_ORDERS_STATE");
    public static final String ACTION_GET_PRICE = "com.torvaren.rto".concat(".ACTION_GET_PRICE");
    public static final String ACTION_ORDER = "com.torvaren.rto".concat(".ACTION_ORDER");
    public static final String ACTION_CANCEL_ORDER = "com.torvaren.rto".concat(".ACTION_CANCEL_ORDER");
    public static final String ACTION_GEOCODING = "com.torvaren.rto".concat(".ACTION_GEOCODING");
    /**
     * Routed to SecondaryGeocodingRequest with the usual domain, city and request extras, unlike
     * ACTION_GEOCODING, which sends coordinates.
     */
    public static final String ACTION_GEOCODING_1 = "com.torvaren.rto".concat(".ACTION_GEOCODING_1");
    public static final String ACTION_GET_SMS = "com.torvaren.rto".concat(".ACTION_GET_SMS");
    public static final String ACTION_LISTEN_PASSWORD = "com.torvaren.rto".concat(".ACTION_LISTEN_PASSWORD");
    public static final String ACTION_ADD_FAVORITE = "com.torvaren.rto".concat(".ACTION_ADD_FAVORITE");
    public static final String ACTION_UPDATE_FAVORITE = "com.torvaren.rto".concat(".ACTION_UPDATE_FAVORITE");
    public static final String ACTION_EDIT_FAVORITE = "com.torvaren.rto".concat(".ACTION_EDIT_FAVORITE");
    public static final String ACTION_DELETE_FAVORITE = "com.torvaren.rto".concat(".ACTION_DELETE_FAVORITE");
    public static final String ACTION_SMS_PASSWORD = "com.torvaren.rto".concat(".ACTION_SMS_PASSWORD");
    public static final String ACTION_DELETE_HISTORY = "com.torvaren.rto".concat(".ACTION_DELETE_HISTORY");

    public static final String ACTION_TEST_PASSWORD = "com.torvaren.rto".concat(".ACTION_TEST_PASSWORD");
    public static final String ACTION_SET_RATING = "com.torvaren.rto".concat(".ACTION_SET_RATING");
    public static final String ACTION_GET_CITY_BRAND = "com.torvaren.rto".concat(".ACTION_GET_CITY_BARND");
    /**
     * This action and the next two are handled by a static load call rather than execute, so no
     * ResultReceiver is passed for them.
     */
    public static final String ACTION_GET_START_DATA = "com.torvaren.rto".concat(".ACTION_GET_START_DATA");
    public static final String ACTION_GET_AIRPORTS_AND_STATION = "com.torvaren.rto".concat(".ACTION_GET_AIRPORTS_AND_STATION");
    public static final String ACTION_GET_CITIES_WITH_BRANDS = "com.torvaren.rto".concat(".ACTION_GET_CITIES_WITH_BRANDS");
    public static final String ACTION_GET_PROMO_CODES = "com.torvaren.rto".concat(".ACTION_GET_PROMO_CODES");
    public static final String ACTION_GET_TARIFFS_INTRO = "com.torvaren.rto".concat(".ACTION_GET_TARIFFS_INTRO");
    /**
     * From here through ACTION_TEST_HTTP_INFO, each action goes to execute with domain, city,
     * request, application context, receiver and null args, the common shape.
     */
    public static final String ACTION_GET_TARIFFS_INFO = "com.torvaren.rto".concat(".ACTION_GET_TARIFFS_INFO");
    public static final String ACTION_GET_CORP_BALANCE = "com.torvaren.rto".concat(".ACTION_GET_CORP_BALANCE");
    public static final String ACTION_GET_CARDS = "com.torvaren.rto".concat(".ACTION_GET_CARDS");
    public static final String ACTION_ADD_CARD = "com.torvaren.rto".concat(".ACTION_ADD_CARD");
    public static final String ACTION_PAY = "com.torvaren.rto".concat(".ACTION_PAY");
    public static final String ACTION_REMOVE_CARD = "com.torvaren.rto".concat(".ACTION_REMOVE_CARD");
    public static final String ACTION_SEND_GPS = "com.torvaren.rto".concat(".ACTION_SEND_GPS");
    public static final String ACTION_SEND_TIPS = "com.torvaren.rto".concat(".ACTION_SEND_TIPS");
    public static final String ACTION_TEST_HTTP_INFO = "com.torvaren.rto".concat(".ACTION_TEST_HTTP_INFO");

    /**
     * For most actions the string under this key goes to execute as its third argument. The
     * geocoding, promo code and tariff intro branches do not read it.
     */
    public static final String REQUEST = "com.torvaren.rto".concat(".REQUEST");    // request-key
    /**
     * Server domain passed as execute's first argument. The cities and SMS password branches pass
     * null there instead, and the geocoding branch passes the latitude.
     */
    public static final String DOMAIN = "com.torvaren.rto".concat(".DOMAIN");    // domainName-key
    /**
     * Read with getIntExtra, defaulting to 0, only by the three static load branches.
     */
    public static final String PARAM_REQUEST_ID = "com.torvaren.rto".concat(".PARAM_REQUEST_ID");    // (request-id для запросов, не переданных в request)
    /**
     * Login and password are read only by the start data and airports branches, which pass them
     * straight to their load calls.
     */
    public static final String PARAM_LOGIN = "com.torvaren.rto".concat(".PARAM_LOGIN");
    public static final String PARAM_PASSWORD = "com.torvaren.rto".concat(".PARAM_PASSWORD");
    /**
     * Read as a boolean defaulting to false and passed to the start data load as its by-user flag.
     */
    public static final String PARAM_FLAG_1 = "com.torvaren.rto".concat(".PARAM_FLAG_1");
    /**
     * Latitude and longitude are read as ints defaulting to 0, for the geocoding branch only, and
     * sent on as decimal strings.
     */
    public static final String LAT1E = "com.torvaren.rto".concat(".LAT1E");
    public static final String LON1E = "com.torvaren.rto".concat(".LON1E");
    /**
     * City id is read once for all branches. When the extra is absent it is null, and the request
     * receives null.
     */
    public static final String PARAM_CITY_ID = "com.torvaren.rto".concat(".PARAM_CITY_ID");
    /**
     * Read only by the tariff intro branch, where it takes the place of the request string.
     */
    public static final String PARAM_TARIFF_ID = "com.torvaren.rto".concat(".PARAM_TARIFF_ID");
    /**
     * Read into orderId, which only the delete-history branch uses, putting it under the key
     * "order_id" of its args bundle.
     */
    public static final String PARAM_EXT_1 = "com.torvaren.rto".concat(".PARAM_EXT_1");


    /**
     * Queues the intent for onHandleWork on a background thread. The caller must set the action,
     * and any extras that action needs, before calling.
     */
    public static void startWork(Context context, Intent intent)
    {
        // JobIntentService needs one fixed job id per service class. 1001 keeps this queue apart
        // from the 1000 used by the registration service, so any change must keep the two
        // distinct.
        int jobId = 1001;
        enqueueWork(context, WorkJobIntentService.class, jobId, intent );
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null or empty action ends the work before the receiver is read, so the caller gets no
        // reply at all.
        String actionName = intent.getAction();
        if (TextUtils.isEmpty(actionName))
            return;

        // May be null when the caller wants no reply. The request classes get it as it is, and the
        // catch block checks it before sending.
        ResultReceiver receiver = intent.getParcelableExtra(STATUS_RECEIVER);

        // All common extras are read before dispatch, whether or not the chosen action needs them.
        // Missing string extras come back null.
        String request = intent.getStringExtra(REQUEST);
        String domainName = intent.getStringExtra(DOMAIN);
        String cityId = intent.getStringExtra(PARAM_CITY_ID);

        String orderId = intent.getStringExtra(PARAM_EXT_1);

        // An exception from a request is reported to the caller's receiver as a failure with no
        // result bundle.
        try {
            // The cities list is requested with no domain and no city, only the request string.
            if (actionName.equals(ACTION_GET_CITIES)) {
                GetCitiesRequest service = new GetCitiesRequest();
                service.execute(null, null, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_ADDRESS_OBJECTS)) {
                GetAddressObjectsRequest service = new GetAddressObjectsRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_FAVORITES)) {
                GetFavoritesRequest service = new GetFavoritesRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_HISTORY)) {
                GetHistoryRequest service = new GetHistoryRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_PRICE)) {
                GetPriceRequest service = new GetPriceRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_ORDER)) {
                OrderRequest service = new OrderRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_ORDERS_STATE)) {
                GetOrdersStateRequest service = new GetOrdersStateRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_CANCEL_ORDER)) {
                CancelOrderRequest service = new CancelOrderRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_ADD_FAVORITE)) {
                AddFavoriteRequest service = new AddFavoriteRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_UPDATE_FAVORITE)) {
                UpdateFavoriteRequest service = new UpdateFavoriteRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_EDIT_FAVORITE)) {
                EditFavoriteRequest service = new EditFavoriteRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_DELETE_FAVORITE)) {
                DeleteFavoriteRequest service = new DeleteFavoriteRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_DELETE_HISTORY)) {

                // Delete-history is the only execute call with an args bundle. The bundle carries
                // the order id from PARAM_EXT_1, which is null if the extra was missing.
                Bundle args = new Bundle();
                args.putString("order_id", orderId);
                DeleteHistoryRequest service = new DeleteHistoryRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, args);

            } else if (actionName.equals(ACTION_GET_SMS)) {
                GetSmsRequest service = new GetSmsRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_LISTEN_PASSWORD)) {
                ListenPasswordRequest service = new ListenPasswordRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_TEST_PASSWORD)) {
                TestPasswordRequest service = new TestPasswordRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GEOCODING)) {

                // Missing coordinates become 0. For example, LAT1E 557558 with no LON1E gives the
                // strings "557558" and "0", which are sent in the domain and city positions with a
                // null request.
                Integer lat = intent.getIntExtra(LAT1E, 0);
                Integer lon = intent.getIntExtra(LON1E, 0);
                GeocodingRequest service = new GeocodingRequest();
                service.execute(String.valueOf(lat), String.valueOf(lon), null, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GEOCODING_1)) {
                SecondaryGeocodingRequest service = new SecondaryGeocodingRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_SMS_PASSWORD)) {

                // Like the cities request, this is sent without domain or city.
                SmsPasswordRequest service = new SmsPasswordRequest();
                service.execute(null, null, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_SET_RATING)) {
                SetRatingRequest service = new SetRatingRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_CITY_BRAND)) {
                GetCityBrandRequest service = new GetCityBrandRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_START_DATA)) {
                // Start data goes through a static load with request id, by-user flag, domain,
                // city and credentials, and no receiver. Only an exception thrown here reaches the
                // caller's receiver.
                int requestId = intent.getIntExtra(PARAM_REQUEST_ID, 0);
                String login = intent.getStringExtra(PARAM_LOGIN);
                String password = intent.getStringExtra(PARAM_PASSWORD);
                // getBooleanExtra returns a primitive, so this boxed value is always true or
                // false, never null.
                Boolean byUser = intent.getBooleanExtra(PARAM_FLAG_1, false);
                GetStartDataRequest.load(requestId, byUser, domainName, cityId, login, password, getApplicationContext());
            } else if (actionName.equals(ACTION_GET_CITIES_WITH_BRANDS)) {
                int requestId = intent.getIntExtra(PARAM_REQUEST_ID, 0);
                // Takes only the request id; the domain, city and credentials read above are not
                // passed.
                GetCitiesWithBrandsRequest.load(requestId);
            } else if (actionName.equals(ACTION_GET_AIRPORTS_AND_STATION)) {
                // Takes the same inputs as the start data load except the by-user flag, reading
                // them inline from the intent.
                GetAirportsAndStationRequest.load(intent.getIntExtra(PARAM_REQUEST_ID, 0),
                        domainName,
                        cityId,
                        intent.getStringExtra(PARAM_LOGIN),
                        intent.getStringExtra(PARAM_PASSWORD),
                        getApplicationContext());
            } else if (actionName.equals(ACTION_GET_PROMO_CODES)) {
                GetPromoCodesRequest service = new GetPromoCodesRequest();
                service.execute(domainName, cityId, cityId, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_TARIFFS_INTRO)) {
                // The tariff id stands in the request position; a missing extra passes null.
                String tariffId = intent.getStringExtra(PARAM_TARIFF_ID);
                GetTariffsIntroRequest service = new GetTariffsIntroRequest();
                service.execute(domainName, cityId, tariffId, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_TARIFFS_INFO)) {
                GetTariffsInfoRequest service = new GetTariffsInfoRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_CORP_BALANCE)) {
                GetCorpBalanceRequest service = new GetCorpBalanceRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_GET_CARDS)) {
                GetCardsRequest service = new GetCardsRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_ADD_CARD)) {
                AddCardRequest service = new AddCardRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_PAY)) {
                PayRequest service = new PayRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_REMOVE_CARD)) {
                RemoveCardRequest service = new RemoveCardRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_SEND_GPS)) {
                SendGpsRequest service = new SendGpsRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_SEND_TIPS)) {
                SendTipsRequest service = new SendTipsRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            } else if (actionName.equals(ACTION_TEST_HTTP_INFO)) {
                // This is the last matched action. An action string that matches none of the
                // branches leaves the try block without calling anything or notifying the
                // receiver.
                TestHttpInfoRequest service = new TestHttpInfoRequest();
                service.execute(domainName, cityId, request, getApplicationContext(), receiver, null);
            }
        }
        catch (Exception ignore)
        {
            // Result code 1 marks the failure. With no receiver, the exception is dropped and
            // nothing is logged.
            if (receiver != null) receiver.send(1, null);
        }
    }
}
