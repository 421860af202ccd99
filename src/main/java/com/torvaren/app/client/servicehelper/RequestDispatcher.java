/*
 * Turns each client call into a background request. It builds the request URL with a query builder
 * class and packs it into an intent with the domain and, for most requests, the city key. It then
 * gives the request a new numeric id and enqueues it on one of two job services. Every dispatched
 * intent is kept in pendingIntents under its id until a result for it is delivered. Intents from
 * createCallbackIntent carry a ResultReceiver. When that receiver fires, or when
 * scheduleResultDelivery runs, the entry is removed and every registered listener gets the id, the
 * original intent, a result code and a bundle. Both paths check and remove the entry before
 * notifying, so when they run on the same thread, listeners hear about each id at most once. Each
 * public request method returns the id so the caller can match later results.
 */
package com.torvaren.app.client.servicehelper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;

import org.osmdroid.util.GeoPoint;
import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.Contact;
import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.api.query.CallMeUrl;
import com.torvaren.app.client.api.query.CardAddUrl;
import com.torvaren.app.client.api.query.CardListUrl;
import com.torvaren.app.client.api.query.CardPayUrl;
import com.torvaren.app.client.api.query.CarSearchUrl;
import com.torvaren.app.client.api.query.BrandsInfoUrl;
import com.torvaren.app.client.api.query.CorpBalanceUrl;
import com.torvaren.app.client.api.query.CountRequestBuilder;
import com.torvaren.app.client.api.query.CountSourceRequestBuilder;
import com.torvaren.app.client.api.query.DeleteUrl;
import com.torvaren.app.client.api.query.ExtraPairRequestBuilder;
import com.torvaren.app.client.api.query.GeocodeUrl;
import com.torvaren.app.client.api.query.HistoryUrl;
import com.torvaren.app.client.api.query.NoticeRequestBuilder;
import com.torvaren.app.client.api.query.ObjectInfoUrl;
import com.torvaren.app.client.api.query.ObjectsUrl;
import com.torvaren.app.client.api.query.OrderCostUrl;
import com.torvaren.app.client.api.query.OrderSendUrl;
import com.torvaren.app.client.api.query.OrderUrl;
import com.torvaren.app.client.api.query.PairRequestBuilder;
import com.torvaren.app.client.api.query.SupportUrl;
import com.torvaren.app.client.api.query.TariffUrl;
import com.torvaren.app.client.api.query.ZoneUrl;
import com.torvaren.app.client.listener.OnIntentResultListener;
import com.torvaren.app.client.service.WorkJobIntentService;
import com.torvaren.app.client.service.WorkJobIntentService2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_ADD_CARD;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_PRICE;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_CANCEL_ORDER;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_DELETE_FAVORITE;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GEOCODING_1;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_AIRPORTS_AND_STATION;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_CARDS;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_CITIES_WITH_BRANDS;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_CORP_BALANCE;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_FAVORITES;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_HISTORY;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_ADD_FAVORITE;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_DELETE_HISTORY;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_PROMO_CODES;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_TEST_PASSWORD;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_SMS;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_START_DATA;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_ADDRESS_OBJECTS;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_TARIFFS_INFO;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_TARIFFS_INTRO;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_LISTEN_PASSWORD;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_UPDATE_FAVORITE;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_PAY;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_REMOVE_CARD;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_GET_ORDERS_STATE;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_SET_RATING;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_SEND_TIPS;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_SEND_GPS;
import static com.torvaren.app.client.service.WorkJobIntentService.ACTION_ORDER;
import static com.torvaren.app.client.service.WorkJobIntentService.DOMAIN;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_CITY_ID;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_EXT_1;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_FLAG_1;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_LOGIN;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_PASSWORD;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_REQUEST_ID;
import static com.torvaren.app.client.service.WorkJobIntentService.PARAM_TARIFF_ID;
import static com.torvaren.app.client.service.WorkJobIntentService.REQUEST;
import static com.torvaren.app.client.service.WorkJobIntentService.STATUS_RECEIVER;

public class RequestDispatcher {

    /**
     * Source of request ids, shared by all request methods. getAndIncrement hands out 1, 2, 3 and
     * so on, and after Integer.MAX_VALUE it wraps to negative values.
     */
    private AtomicInteger requestIds;
    private Application application;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * dispatcher; scheduleResultDelivery runs its delivery there.
     */
    private Handler handler;
    /**
     * Registered result listeners, called in the order they were added; null entries are kept but
     * skipped on delivery.
     */
    private ArrayList<OnIntentResultListener> listeners;
    /**
     * Requests still waiting for a result, keyed by request id. dispatch adds an entry and the
     * first delivery for that id removes it; its presence is what hasPendingRequest reports.
     */
    private SparseArray<Intent> pendingIntents;
    /**
     * Set when the data already loaded no longer fit, as after a change of language.
     */
    private boolean refreshRequired;

    public RequestDispatcher(Application application) {
        // new Handler() takes the current thread's Looper, so the dispatcher must be constructed
        // on a thread that has one, such as the main thread, or the constructor throws.
        handler = new Handler();
        pendingIntents = new SparseArray<>();
        listeners = new ArrayList<>();

        // Numbering starts at 1, so no request gets id 0, the value a worker reads when
        // PARAM_REQUEST_ID is missing.
        requestIds = new AtomicInteger(1);
        this.application = application;
    }

    private int nextRequestId() {
        // Returns the current value and increments it atomically, so two concurrent callers never
        // get the same id: the first call returns 1 and leaves 2.
        return requestIds.getAndIncrement();
    }

    private int dispatch(int requestId, Intent intent, boolean service) {
        // The intent is stored before the work is enqueued, so the entry already exists when a
        // result for it comes back. Ids grow with each call, so append usually adds at the end of
        // the SparseArray without a search.
        pendingIntents.append(requestId, intent);
        // The flag must match the one used to build the intent. It picks the queue here, while the
        // component class was fixed earlier in createIntent or createCallbackIntent. true sends
        // the intent to WorkJobIntentService2 and false to WorkJobIntentService.
        if (service) {
            WorkJobIntentService2.enqueue(application, intent);
            return requestId;
        }
        WorkJobIntentService.startWork(application, intent);
        return requestId;
    }

    /**
     * Builds an intent with no ResultReceiver. It carries the id as PARAM_REQUEST_ID so the worker
     * can use it; within this class, the pending entry of such a request is cleared only by
     * scheduleResultDelivery.
     */
    private Intent createIntent(Context context, String action, int id, boolean service) {
        Intent intent;
        if (service) {
            intent = new Intent(context, WorkJobIntentService2.class);
        } else {
            intent = new Intent(context, WorkJobIntentService.class);
        }
        intent.setAction(action);
        intent.putExtra(PARAM_REQUEST_ID, id);
        return intent;
    }

    /**
     * Builds an intent whose result comes back through a ResultReceiver stored under
     * STATUS_RECEIVER. The id is not put in the extras; the receiver captures it from this call
     * and uses it to find the pending entry.
     */
    private Intent createCallbackIntent(Context context, String action, int id, boolean service) {
        Intent intent;
        if (service) {
            intent = new Intent(context, WorkJobIntentService2.class);
        } else {
            intent = new Intent(context, WorkJobIntentService.class);
        }
        intent.setAction(action);

        // This Handler is bound to the looper of the thread calling this method, so
        // onReceiveResult runs on that thread whichever thread the worker sends from. Calling this
        // on a thread without a looper throws.
        ResultReceiver receiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // The intent is read before the entry is removed, so listeners still get the
                // original intent and its extras. If the id is no longer pending, because
                // scheduleResultDelivery or an earlier send already handled it, nothing is
                // delivered.
                Intent intent = pendingIntents.get(id);
                if (hasPendingRequest(id)) {
                    pendingIntents.remove(id);
                    // Listeners must not add or remove listeners from inside onIntentResult,
                    // because changing the list during this for-each makes its iterator throw
                    // ConcurrentModificationException.
                    for (OnIntentResultListener listener : listeners) {
                        if (listener != null) {
                            // An exception from one listener is swallowed so the remaining
                            // listeners are still called for the same result.
                            try {
                                listener.onIntentResult(id, intent, resultCode, resultData);
                            } catch (Exception ex) {
                                /// totally ignore that kind of errors
                            }
                        }
                    }
                }
            }
        };
        // ResultReceiver is Parcelable, so it can travel in the extras; the worker reads it back
        // with getParcelableExtra under the same key.
        intent.putExtra(STATUS_RECEIVER, receiver);
        return intent;
    }
    
    private String getCityKey() {
        // Read from the application object on every call, so each request carries the city
        // selected at the moment it is built.
        return RutaxiOnlineApplication.getInstance().getCityKey();
    }

    // the Jetax flavor joins both parts, the others use only the second one
    private String composeLogin(String phoneCode, String login) {
        String fullLogin = login;
        if (AppConfig.flavor == AppBrand.Flavor.Jetax) {
            // Example: phoneCode "7" and login "123" give "7123" for Jetax and "123" for any other
            // flavor. Under Jetax a null phoneCode becomes the text "null" in front of the login,
            // by Java string concatenation.
            fullLogin = phoneCode + login;
        }
        return fullLogin;
    }

    public int requestPasswordByCall(String domain, String login) {
        int id = nextRequestId();
        // The login goes to CallMeUrl as given, without composeLogin, and no city key is attached.
        String request = new CallMeUrl().buildUrl(login);
        Intent intent = createCallbackIntent(application, ACTION_LISTEN_PASSWORD, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        return dispatch(id, intent, false);
    }

    public int requestPromoCodes(String domain, String unused) {
        int id = nextRequestId();
        // The second parameter is not read. No REQUEST extra is set, so the worker gets only the
        // domain and the city key.
        Intent intent = createCallbackIntent(application, ACTION_GET_PROMO_CODES, id, false);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int requestAirportsAndStations(String domain, String phoneCode, String login, String password) {
        String fullLogin = composeLogin(phoneCode, login);

        int id = nextRequestId();
        // No URL is built and no receiver is attached. The composed login, password, domain and
        // city key travel as separate extras, together with the request id set by createIntent.
        Intent intent = createIntent(application, ACTION_GET_AIRPORTS_AND_STATION, id, false);
        intent.putExtra(PARAM_LOGIN, fullLogin);
        intent.putExtra(PARAM_PASSWORD, password);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    /**
     * The byUser argument is only stored as PARAM_FLAG_1; the work always runs in
     * WorkJobIntentService and never in the second queue.
     */
    public int startGetData(String domain, String phoneCode, String login, String password, boolean byUser) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // Unlike most requests here, this one attaches no city key and no receiver; the work is
        // identified only by its request id.
        Intent intent = createIntent(application, ACTION_GET_START_DATA, id, false);
        intent.putExtra(PARAM_LOGIN, fullLogin);
        intent.putExtra(PARAM_PASSWORD, password);
        intent.putExtra(PARAM_FLAG_1, byUser);
        intent.putExtra(DOMAIN, domain);
        return dispatch(id, intent, false);
    }

    public int requestTariffsInfo(String domain) {
        int id = nextRequestId();
        // BrandsInfoUrl takes no arguments, so this request sends no credentials, only the domain
        // and the city key.
        String request = new BrandsInfoUrl().buildUrl();
        Intent intent = createCallbackIntent(application, ACTION_GET_TARIFFS_INFO, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int requestTariffsIntro(String domain, int tariffId) {
        int id = nextRequestId();
        Intent intent = createCallbackIntent(application, ACTION_GET_TARIFFS_INTRO, id, false);
        intent.putExtra(DOMAIN, domain);
        // The tariff id travels as text, so 12 becomes "12", and this action carries no REQUEST
        // extra.
        intent.putExtra(PARAM_TARIFF_ID, String.valueOf(tariffId));
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int requestCorpBalance(String domain, String login, String password) {
        int id = nextRequestId();

        // The login is passed as given, without composeLogin, so the phone code is never prepended
        // here, even under Jetax.
        String request = new CorpBalanceUrl().buildUrl(login, password);
        Intent intent = createCallbackIntent(application, ACTION_GET_CORP_BALANCE, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int geocode(String domain, GeoPoint latLng) {
        int id = nextRequestId();

        // latLng must not be null. Each coordinate is turned into text with any comma replaced by
        // a dot before going to GeocodeUrl, so a latitude of 12.5 is passed as "12.5".
        String latitude = String.valueOf(latLng.getLatitude()).replace(',','.');
        String longitude = String.valueOf(latLng.getLongitude()).replace(',','.');
        String request = new GeocodeUrl().buildUrl(latitude, longitude);
        Intent intent = createCallbackIntent(application, ACTION_GEOCODING_1, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int requestFavorites(String domain, String phoneCode, String login, String password) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // Like most account requests below, the URL is built from the composed login and password,
        // so the phone-code rule of composeLogin applies.
        String request = new ObjectsUrl().buildUrl(fullLogin, password);
        Intent intent = createCallbackIntent(application, ACTION_GET_FAVORITES, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int addFavorite(String domain, String phoneCode, String login, String password, Favorite favorite) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new OrderCostUrl().buildUrl(fullLogin, password, favorite);
        Intent intent = createCallbackIntent(application, ACTION_ADD_FAVORITE, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int requestPrice(String domain, String phoneCode, String login, String password, Session session,
            Contact contact, boolean isCorp) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // Shares OrderUrl with requestOrder; only OrderKind.Price in place of OrderKind.Order and
        // the action differ, so a change to the order parameters affects both requests.
        String request = new OrderUrl().buildUrl(fullLogin, password, OrderUrl.OrderKind.Price, session, contact, isCorp);
        Intent intent = createCallbackIntent(application, ACTION_GET_PRICE, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int requestPasswordBySms(String domain, String login) {
        int id = nextRequestId();
        // As in requestPasswordByCall, the login is used as given and no city key is attached.
        String request = new SupportUrl().buildUrl(login);
        Intent intent = createCallbackIntent(application, ACTION_GET_SMS, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        return dispatch(id, intent, false);
    }

    public int addCard(String domain, String phoneCode, String login, String password) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new CardAddUrl().buildUrl(fullLogin, password);
        Intent intent = createCallbackIntent(application, ACTION_ADD_CARD, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int deleteFavorite(String domain, String phoneCode, String login, String password, Favorite favorite) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // Only the favorite's item id goes into the URL, and favorite must not be null. No city
        // key is attached to this request.
        String request = new ObjectInfoUrl().buildUrl(fullLogin, password, favorite.getItemId());
        Intent intent = createCallbackIntent(application, ACTION_DELETE_FAVORITE, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        return dispatch(id, intent, false);
    }

    public int requestOrder(String domain, String phoneCode, String login, String password, Session session,
            Contact contact, boolean isCorp) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new OrderUrl().buildUrl(fullLogin, password, OrderUrl.OrderKind.Order, session, contact, isCorp);
        Intent intent = createCallbackIntent(application, ACTION_ORDER, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int removeCard(String domain,  String phoneCode, String login, String password, String card) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new NoticeRequestBuilder().buildUrl(fullLogin, password, card);
        Intent intent = createCallbackIntent(application, ACTION_REMOVE_CARD, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int testPassword(String domain, String login, String password) {
        int id = nextRequestId();
        // The builder is called statically with the raw login, so composeLogin is not applied.
        String request = PairRequestBuilder.buildUrl(login, password);
        // This request sends no city key, unlike most of the other requests.
        Intent intent = createCallbackIntent(application, ACTION_TEST_PASSWORD, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        return dispatch(id, intent, false);
    }

    public int getCards(String domain, String phoneCode, String login, String password) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new CardListUrl().buildUrl(fullLogin, password);
        Intent intent = createCallbackIntent(application, ACTION_GET_CARDS, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int cancelOrder(String domain, String phoneCode, String login, String password, String orderId) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new ZoneUrl().buildUrl(fullLogin, password, orderId);
        Intent intent = createCallbackIntent(application, ACTION_CANCEL_ORDER, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int searchAddressObjects(String domain, String phoneCode, String login, String password, String query, String kind) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // query and kind go to CarSearchUrl as given, alongside the composed login and password.
        String request = new CarSearchUrl().buildUrl(fullLogin, password, query, kind);
        Intent intent = createCallbackIntent(application, ACTION_GET_ADDRESS_OBJECTS, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int payOrder(String domain,  String phoneCode, String login, String password, String orderId, String card) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new CardPayUrl().buildUrl(fullLogin, password, orderId, card);
        Intent intent = createCallbackIntent(application, ACTION_PAY, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int sendTips(String domain, String phoneCode, String login, String password, String orderId, String tips) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // tips is passed to the builder as the caller's text, with no parsing or checking here.
        String request = new ExtraPairRequestBuilder().buildUrl(fullLogin, password, orderId, tips);
        Intent intent = createCallbackIntent(application, ACTION_SEND_TIPS, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int updateFavorite(String domain, String phoneCode, String login, String password, Favorite favorite) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new OrderSendUrl().buildUrl(fullLogin, password, favorite);
        Intent intent = createCallbackIntent(application, ACTION_UPDATE_FAVORITE, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int sendRating(String domain, String phoneCode, String login, String password, String orderId, String comment,
            int rating) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // The rating stays an int until the builder, and no range is checked here.
        String request = new CountSourceRequestBuilder().buildUrl(fullLogin, password, orderId, comment, rating);
        Intent intent = createCallbackIntent(application, ACTION_SET_RATING, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int sendLocation(String domain, String phoneCode, String login, String password, String orderId, String latitude,
            String longitude) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        // The coordinates arrive as text and go to the builder unchanged, unlike geocode, which
        // converts a GeoPoint itself.
        String request = new CountRequestBuilder().buildUrl(fullLogin, password, orderId, latitude, longitude);
        Intent intent = createCallbackIntent(application, ACTION_SEND_GPS, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int requestOrdersState(String domain, String phoneCode, String login, String password) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new TariffUrl().buildUrl(fullLogin, password);
        Intent intent = createCallbackIntent(application, ACTION_GET_ORDERS_STATE, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, false);
    }

    public int removeHistory(String domain, String phoneCode, String login, String password, String orderId) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new DeleteUrl().buildUrl(fullLogin, password, orderId);
        Intent intent = createCallbackIntent(application, ACTION_DELETE_HISTORY, id, false);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        // The order id is stored again as a plain extra, so a listener can read which order was
        // removed from the intent it gets back with the result, without parsing the URL.
        intent.putExtra(PARAM_EXT_1, orderId);
        return dispatch(id, intent, false);
    }

    public int requestCities(boolean service) {
        int id = nextRequestId();
        // This is the only request that can be routed to either queue with no callback; the worker
        // then calls GetCitiesWithBrandsRequest.load with this id.
        Intent intent = createIntent(application, ACTION_GET_CITIES_WITH_BRANDS, id, service);
        return dispatch(id, intent, service);
    }

    public int requestHistory(String domain, String phoneCode, String login, String password, boolean service) {
        String fullLogin = composeLogin(phoneCode, login);
        int id = nextRequestId();
        String request = new HistoryUrl().buildUrl(fullLogin, password);
        // The same flag goes to createCallbackIntent and dispatch, so the component class and the
        // queue agree. With true, WorkJobIntentService2 runs GetHistoryRequest with this URL,
        // domain and city key.
        Intent intent = createCallbackIntent(application, ACTION_GET_HISTORY, id, service);
        intent.putExtra(REQUEST, request);
        intent.putExtra(DOMAIN, domain);
        intent.putExtra(PARAM_CITY_ID, getCityKey());
        return dispatch(id, intent, service);
    }

    public void scheduleResultDelivery(Context context, int requestId) {
        // Delivery is posted to the handler, so it runs later on the dispatcher's thread rather
        // than inside this call. The context argument is not read.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = pendingIntents.get(requestId);
                // Uses the same check-then-remove as the receiver, with result code 0 and a null
                // bundle. Example: if this runs first for id 5, a later receiver result for id 5
                // finds no entry and reaches no listener, and the reverse also holds.
                if (hasPendingRequest(requestId)) {
                    pendingIntents.remove(requestId);

                    for (OnIntentResultListener listener : listeners) {
                        if (listener != null) {
                            try {
                                listener.onIntentResult(requestId, intent, 0, null);
                            } catch (Exception ex) {
                                // ignore
                            }
                        }
                    }
                }
            }
        });
    }

    public void addListener(OnIntentResultListener listener) {
        // There is no duplicate check, so adding the same listener twice makes it receive every
        // result twice.
        listeners.add(listener);
    }

    public void removeListener(OnIntentResultListener listener) {
        // Removes only the first equal entry; removing a listener that was never added does
        // nothing.
        listeners.remove(listener);
    }

    public void setRefreshRequired(boolean value) {
        refreshRequired = value;
    }

    public boolean hasPendingRequest(int id) {
        // True from dispatch until the first delivery for that id. It is false for ids never
        // dispatched and after delivery, since SparseArray.get returns null for a missing key.
        return pendingIntents.get(id) != null;
    }
}
