/*
 * Receives intents whose action string names one remote operation, reads a shared set of extras
 * from each, and hands them to the matching task class. Most branches pass the same five values in
 * the same order: domain, city id, request string, application context and the caller's
 * ResultReceiver. A few branches substitute nulls, integer coordinates, the tariff id or a second
 * copy of the city id. Three branches instead call a static run method that takes no receiver. All
 * keys are the public constants at the end of the class, which senders and WorkService2 use to
 * build and read intents.
 */
package com.torvaren.app.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.torvaren.app.client.net.tasks.AddCardTask;
import com.torvaren.app.client.net.tasks.PayTask;
import com.torvaren.app.client.net.tasks.OrderTask;
import com.torvaren.app.client.net.tasks.RemoveCardTask;
import com.torvaren.app.client.net.tasks.SendGpsTask;
import com.torvaren.app.client.net.tasks.SetRatingTask;
import com.torvaren.app.client.net.tasks.SmsPasswordTask;
import com.torvaren.app.client.net.tasks.TestHttpInfoTask;
import com.torvaren.app.client.net.tasks.TestPasswordTask;
import com.torvaren.app.client.net.tasks.UpdateFavoriteTask;
import com.torvaren.app.client.net.tasks.AddFavoriteTask;
import com.torvaren.app.client.net.tasks.CancelOrderTask;
import com.torvaren.app.client.net.tasks.DeleteFavoriteTask;
import com.torvaren.app.client.net.tasks.DeleteHistoryTask;
import com.torvaren.app.client.net.tasks.EditFavoriteTask;
import com.torvaren.app.client.net.tasks.GeocodingTask;
import com.torvaren.app.client.net.tasks.GeocodingSecondTask;
import com.torvaren.app.client.net.tasks.GetAddressObjectsTask;
import com.torvaren.app.client.net.tasks.GetAirportsAndStationsTask;
import com.torvaren.app.client.net.tasks.GetCardsTask;
import com.torvaren.app.client.net.tasks.GetCitiesTask;
import com.torvaren.app.client.net.tasks.GetCitiesWithBrandsTask;
import com.torvaren.app.client.net.tasks.GetTariffsInfoTask;
import com.torvaren.app.client.net.tasks.GetTariffsIntroTask;
import com.torvaren.app.client.net.tasks.GetCityBrandsTask;
import com.torvaren.app.client.net.tasks.GetCorpBalanceTask;
import com.torvaren.app.client.net.tasks.GetFavoritesTask;
import com.torvaren.app.client.net.tasks.GetHistoryTask;
import com.torvaren.app.client.net.tasks.GetOrdersStateTask;
import com.torvaren.app.client.net.tasks.GetPriceTask;
import com.torvaren.app.client.net.tasks.GetPromoCodesTask;
import com.torvaren.app.client.net.tasks.GetSmsTask;
import com.torvaren.app.client.net.tasks.GetStartDataTask;
import com.torvaren.app.client.net.tasks.ListenPasswordTask;

/**
 * As an IntentService, the system queues each started intent and calls onHandleIntent for them one
 * at a time on a single worker thread, and the service stops itself once that queue is empty.
 */
public class WorkService extends IntentService {
    /**
     * The system creates the service through this no-argument constructor; the string only names
     * the worker thread.
     */
    public WorkService() {
        super("WorkService");
    }

    /**
     * Exactly one branch at most runs per intent, and the next queued intent is handled only after
     * this method returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A null or empty action is dropped before any extra is read, so no task runs and no
        // receiver is told anything.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        // All of these extras are read up front whatever the action. A missing string or
        // parcelable extra comes back as null and is forwarded as null, so each task sees null
        // rather than a default value.
        ResultReceiver resultReceiver = intent.getParcelableExtra(STATUS_RECEIVER);
        String request = intent.getStringExtra(REQUEST_EXTRA);
        String domain = intent.getStringExtra(DOMAIN_EXTRA);
        // The value stored under PARAM_CITY_ID is what every task receives in its second argument
        // slot.
        String cityId = intent.getStringExtra(PARAM_CITY_ID);
        // Actions are compared by string content in this fixed order, and the first match wins. An
        // action equal to none of the constants falls through every branch, and the intent is
        // dropped without any effect.
        if (action.equals(ACTION_GET_CITIES)) {
            // Each branch wraps its task call in its own try. An exception thrown while creating
            // or starting a task is discarded here, nothing is reported to the receiver from this
            // class, and the service goes on to the next intent.
            try {
                // This task gets null for both domain and city id, so only the request extra is
                // used from the intent.
                new GetCitiesTask().execute(
                        null,
                        null,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_ADDRESS_OBJECTS)) {
            // This is the common shape used by most branches below: domain first, city id second,
            // raw request string third, then the application context and the receiver. The
            // application context outlives this service after it stops. The receiver may be null
            // if the sender added none.
            try {
                new GetAddressObjectsTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_FAVORITES)) {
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
        } else if (action.equals(ACTION_GET_HISTORY)) {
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
        } else if (action.equals(ACTION_GET_PRICE)) {
            try {
                new GetPriceTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_ORDER)) {
            // Orders and cancellations share the single queue with the lookups, so an order intent
            // started after a lookup is handled only once that lookup's branch has returned.
            try {
                new OrderTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_ORDERS_STATE)) {
            try {
                new GetOrdersStateTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_CANCEL_ORDER)) {
            try {
                new CancelOrderTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_ADD_FAVORITE)) {
            try {
                new AddFavoriteTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_UPDATE_FAVORITE)) {
            try {
                new UpdateFavoriteTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_EDIT_FAVORITE)) {
            try {
                new EditFavoriteTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_DELETE_FAVORITE)) {
            try {
                new DeleteFavoriteTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_DELETE_HISTORY)) {
            try {
                new DeleteHistoryTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_SMS)) {
            try {
                new GetSmsTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_LISTEN_PASSWORD)) {
            try {
                new ListenPasswordTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_TEST_PASSWORD)) {
            try {
                new TestPasswordTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GEOCODING)) {
            try {
                // Missing coordinate extras default to 0, so the task then receives the string "0"
                // for that axis.
                int lat = intent.getIntExtra(LAT_1E6, 0);
                int lon = intent.getIntExtra(LON_1E6, 0);
                // The task signature takes strings, so latitude and longitude are passed as text
                // in the domain and city id slots, and the request slot is null.
                String latitude = String.valueOf(lat);
                String longitude = String.valueOf(lon);
                // The integers become decimal text with no scaling: an extra of 12345678 arrives
                // as "12345678", and -1 arrives as "-1".
                new GeocodingTask().execute(
                        latitude,
                        longitude,
                        null,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GEOCODING_SECOND)) {
            // Unlike the first geocoding action, this one reads no integer coordinates and takes
            // the usual domain, city id and request extras.
            try {
                new GeocodingSecondTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_SMS_PASSWORD)) {
            try {
                // As with the cities lookup, domain and city id are passed as null here, so only
                // the request extra is used.
                new SmsPasswordTask().execute(
                        null,
                        null,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_SET_RATING)) {
            try {
                new SetRatingTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_CITY_BRANDS)) {
            try {
                new GetCityBrandsTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_START_DATA)) {
            try {
                // A missing request id becomes 0, and a missing login or password becomes null.
                // The PARAM_FLAG extra read below defaults to false when absent.
                int request_id = intent.getIntExtra(PARAM_REQUEST_ID, 0);
                final String userLogin = intent.getStringExtra(PARAM_LOGIN);
                final String password = intent.getStringExtra(PARAM_PASSWORD);
                // This static call is given no ResultReceiver, so the receiver read above goes
                // unused for this action. How the caller learns the outcome is decided inside the
                // task.
                GetStartDataTask.run(
                        // int request_id, boolean flag, String url, String city_code, String login, String password, Context context
                        request_id,
                        intent.getBooleanExtra(PARAM_FLAG, false),
                        domain,
                        cityId,
                        userLogin,
                        password,
                        getApplicationContext()
                );
            } catch (final Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_CITIES_WITH_BRANDS)) {
            try {
                // Only the request id is forwarded, defaulting to 0. Domain, city id, credentials,
                // context and receiver are all left out of this call.
                GetCitiesWithBrandsTask.run(
                        intent.getIntExtra(PARAM_REQUEST_ID, 0)
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_AIRPORTS_AND_STATIONS)) {
            try {
                // Uses the same request id, domain, city id and credential extras as the start
                // data action, but has no flag. Again, no receiver is passed.
                GetAirportsAndStationsTask.run(
                        // int request_id, String url, String city_code, String login, String password, Context context
                        intent.getIntExtra(PARAM_REQUEST_ID, 0),
                        domain,
                        cityId,
                        intent.getStringExtra(PARAM_LOGIN),
                        intent.getStringExtra(PARAM_PASSWORD),
                        getApplicationContext()
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_PROMO_CODES)) {
            try {
                // The city id is passed in both the city id and request slots, so REQUEST_EXTRA is
                // ignored for this action.
                new GetPromoCodesTask().execute(
                        domain,
                        cityId,
                        cityId,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_TARIFFS_INTRO)) {
            try {
                // A missing PARAM_TARIFF_ID extra gives null, which then fills the request slot.
                // The request string read above is not used in this branch.
                String tariffId = intent.getStringExtra(PARAM_TARIFF_ID);
                new GetTariffsIntroTask().execute(
                        domain,
                        cityId,
                        tariffId,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_TARIFFS_INFO)) {
            try {
                // Tariff info, unlike tariff intro, sends the request extra rather than a tariff
                // id.
                new GetTariffsInfoTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_CORP_BALANCE)) {
            try {
                new GetCorpBalanceTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_GET_CARDS)) {
            try {
                new GetCardsTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_ADD_CARD)) {
            try {
                // Card and payment actions use the common shape as well. The request string is
                // passed through unchanged, and none of its content is checked here.
                new AddCardTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_PAY)) {
            try {
                new PayTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_REMOVE_CARD)) {
            try {
                new RemoveCardTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_SEND_GPS)) {
            try {
                // GPS sending goes through the same queue, so it is handled in turn after any
                // lookups or orders started before it.
                new SendGpsTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        } else if (action.equals(ACTION_TEST_HTTP_INFO)) {
            try {
                // This is the last branch. An action that reached this point without matching ends
                // the method with no effect.
                new TestHttpInfoTask().execute(
                        domain,
                        cityId,
                        request,
                        getApplicationContext(),
                        resultReceiver
                );
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Every extra and action key is built from the prefix "com.torvaren.rto" followed by a suffix. The
     * concat calls produce plain strings, so the resulting values are what senders and this
     * service must agree on.
     */
    public static final String REQUEST_EXTRA =
            "com.torvaren.rto".concat(".REQUEST");

    /**
     * Key of the string extra passed first to most tasks. The start data and airports calls pass
     * it where their parameter list names a url.
     */
    public static final String DOMAIN_EXTRA =
            "com.torvaren.rto".concat(".DOMAIN");

    /**
     * Key under which the sender puts the parcelable that is read back as a ResultReceiver and
     * handed to every task call that takes a receiver.
     */
    public static final String STATUS_RECEIVER =
            "com.torvaren.rto".concat(".STATUS_RECEIVER");

    public static final String ACTION_GET_CITIES =
            "com.torvaren.rto".concat(".ACTION_GET_CITIES");

    public static final String ACTION_GET_ADDRESS_OBJECTS =
            "com.torvaren.rto".concat(".ACTION_GET_ADDRESS_OBJECTS");

    public static final String ACTION_GET_FAVORITES =
            "com.torvaren.rto".concat(".ACTION_GET_FAVORITES");

    public static final String ACTION_GET_HISTORY =
            "com.torvaren.rto".concat(".ACTION_GET_HISTORY");

    public static final String ACTION_GET_ORDERS_STATE =
            "com.torvaren.rto".concat(".ACTION_GET_ORDERS_STATE");

    public static final String ACTION_GET_PRICE =
            "com.torvaren.rto".concat(".ACTION_GET_PRICE");

    public static final String ACTION_ORDER =
            "com.torvaren.rto".concat(".ACTION_ORDER");

    public static final String ACTION_CANCEL_ORDER =
            "com.torvaren.rto".concat(".ACTION_CANCEL_ORDER");

    public static final String ACTION_GEOCODING =
            "com.torvaren.rto".concat(".ACTION_GEOCODING");

    /**
     * The value ends in "_1" rather than matching the field name's wording, so senders must use
     * this constant, not a string spelled from the name.
     */
    public static final String ACTION_GEOCODING_SECOND =
            "com.torvaren.rto".concat(".ACTION_GEOCODING_1");

    public static final String ACTION_GET_SMS =
            "com.torvaren.rto".concat(".ACTION_GET_SMS");

    public static final String ACTION_LISTEN_PASSWORD =
            "com.torvaren.rto".concat(".ACTION_LISTEN_PASSWORD");

    public static final String ACTION_ADD_FAVORITE =
            "com.torvaren.rto".concat(".ACTION_ADD_FAVORITE");

    public static final String ACTION_UPDATE_FAVORITE =
            "com.torvaren.rto".concat(".ACTION_UPDATE_FAVORITE");

    public static final String ACTION_EDIT_FAVORITE =
            "com.torvaren.rto".concat(".ACTION_EDIT_FAVORITE");

    public static final String ACTION_DELETE_FAVORITE =
            "com.torvaren.rto".concat(".ACTION_DELETE_FAVORITE");

    public static final String ACTION_SMS_PASSWORD =
            "com.torvaren.rto".concat(".ACTION_SMS_PASSWORD");

    public static final String ACTION_DELETE_HISTORY =
            "com.torvaren.rto".concat(".ACTION_DELETE_HISTORY");

    public static final String ACTION_TEST_PASSWORD =
            "com.torvaren.rto".concat(".ACTION_TEST_PASSWORD");

    public static final String ACTION_SET_RATING =
            "com.torvaren.rto".concat(".ACTION_SET_RATING");

    /**
     * The value's suffix differs from the field name, so only this constant, not a spelling of its
     * name, matches the action.
     */
    public static final String ACTION_GET_CITY_BRANDS =
            "com.torvaren.rto".concat(".ACTION_GET_CITY_BARND");

    public static final String ACTION_GET_START_DATA =
            "com.torvaren.rto".concat(".ACTION_GET_START_DATA");

    /**
     * The value ends in the singular "STATION", so intents must be built with this constant for
     * the match to succeed.
     */
    public static final String ACTION_GET_AIRPORTS_AND_STATIONS =
            "com.torvaren.rto".concat(".ACTION_GET_AIRPORTS_AND_STATION");

    public static final String ACTION_GET_CITIES_WITH_BRANDS =
            "com.torvaren.rto".concat(".ACTION_GET_CITIES_WITH_BRANDS");

    public static final String ACTION_GET_PROMO_CODES =
            "com.torvaren.rto".concat(".ACTION_GET_PROMO_CODES");

    public static final String ACTION_GET_TARIFFS_INTRO =
            "com.torvaren.rto".concat(".ACTION_GET_TARIFFS_INTRO");

    public static final String ACTION_GET_TARIFFS_INFO =
            "com.torvaren.rto".concat(".ACTION_GET_TARIFFS_INFO");

    public static final String ACTION_GET_CORP_BALANCE =
            "com.torvaren.rto".concat(".ACTION_GET_CORP_BALANCE");

    public static final String ACTION_GET_CARDS =
            "com.torvaren.rto".concat(".ACTION_GET_CARDS");

    public static final String ACTION_ADD_CARD =
            "com.torvaren.rto".concat(".ACTION_ADD_CARD");

    public static final String ACTION_PAY =
            "com.torvaren.rto".concat(".ACTION_PAY");

    public static final String ACTION_REMOVE_CARD =
            "com.torvaren.rto".concat(".ACTION_REMOVE_CARD");

    public static final String ACTION_SEND_GPS =
            "com.torvaren.rto".concat(".ACTION_SEND_GPS");

    public static final String ACTION_TEST_HTTP_INFO =
            "com.torvaren.rto".concat(".ACTION_TEST_HTTP_INFO");

    /**
     * Integer extra read only by the start data, cities with brands and airports branches. It
     * defaults to 0 when absent.
     */
    public static final String PARAM_REQUEST_ID =
            "com.torvaren.rto".concat(".PARAM_REQUEST_ID");

    /**
     * Login and password strings are read only by the start data and airports branches, and they
     * are null when absent.
     */
    public static final String PARAM_LOGIN =
            "com.torvaren.rto".concat(".PARAM_LOGIN");

    public static final String PARAM_PASSWORD =
            "com.torvaren.rto".concat(".PARAM_PASSWORD");

    /**
     * Boolean extra read only by the start data branch, false when absent. Its value ends in
     * "_FLAG_1".
     */
    public static final String PARAM_FLAG =
            "com.torvaren.rto".concat(".PARAM_FLAG_1");

    /**
     * Integer extras used only by the first geocoding action. Their values end in "LAT1E" and
     * "LON1E", not the field names.
     */
    public static final String LAT_1E6 =
            "com.torvaren.rto".concat(".LAT1E");

    public static final String LON_1E6 =
            "com.torvaren.rto".concat(".LON1E");

    /**
     * The city id, passed on as the second argument to most tasks.
     */
    public static final String PARAM_CITY_ID =
            "com.torvaren.rto".concat(".PARAM_CITY_ID");

    /**
     * String extra read only by the tariffs intro branch, where it takes the place of the request
     * string.
     */
    public static final String PARAM_TARIFF_ID =
            "com.torvaren.rto".concat(".PARAM_TARIFF_ID");
}
