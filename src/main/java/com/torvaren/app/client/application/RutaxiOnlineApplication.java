/*
 * Keeps process-wide client state: the city list, the current city and its key, per-city cached
 * lists (favourites, history, address history, corporate account) mirrored to LocalStorage, and
 * many Bundles handed between screens. onCreate restores the stored account and current city, loads
 * that city's cached lists and the stored cards, computes a device hash, starts push registration
 * when Play services are available, and builds the TLS context. setProviders must have supplied a
 * list before selectCity can match a key; selectCity then reloads every per-city list whenever the
 * key changes. Flags such as locale, city choice and autodetection live in the default
 * SharedPreferences, not in fields.
 */
package com.torvaren.app.client.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torvaren.app.client.analytics.FacebookLogger;
import com.torvaren.app.client.data.other.AddCardResult;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.CardInfo;
import com.torvaren.app.client.data.other.Config;
import com.torvaren.app.client.data.other.Contact;
import com.torvaren.app.client.data.other.Document;
import com.torvaren.app.client.data.other.Driver;
import com.torvaren.app.client.data.other.ErrorMessage;
import com.torvaren.app.client.di.AppComponent;
import com.torvaren.app.client.di.DaggerAppComponent;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.app.client.data.other.Favorite;
import com.torvaren.app.client.data.other.Order;
import com.torvaren.app.client.data.other.Place;
import com.torvaren.app.client.data.other.ReplyMessage;
import com.torvaren.app.client.data.other.Response;
import com.torvaren.app.client.data.other.Result;
import com.torvaren.app.client.data.other.ResultMessage;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.data.other.Settings;
import com.torvaren.app.client.data.other.Snapshot;
import com.torvaren.app.client.data.other.Station;
import com.torvaren.app.client.data.other.StatusMessage;
import com.torvaren.app.client.data.trip.TripData;
import com.torvaren.app.client.service.RegistrationJobIntentService;
import com.torvaren.app.client.servicehelper.RequestDispatcher;
import com.torvaren.rto.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class RutaxiOnlineApplication extends android.support.multidex.MultiDexApplication
{
    /**
     * Returns the object stored by onCreate, so it is null if called before onCreate has run.
     */
    public static RutaxiOnlineApplication getInstance()
    {
        return instance;
    }
    private static RutaxiOnlineApplication instance;

    /** The object graph, made once for the process. */
    private static AppComponent component;

    public static synchronized AppComponent getComponent()
    {
        if (component == null)
            component = DaggerAppComponent.create();
        return component;
    }
    /**
     * Works from any Activity or Service context of this process, because the application context
     * is always this class.
     */
    public static RutaxiOnlineApplication from(Context context)
    {
        if (context instanceof RutaxiOnlineApplication)
            return (RutaxiOnlineApplication)context;
        return (RutaxiOnlineApplication)context.getApplicationContext();
    }

    /**
     * Key matched against Route.getId(); also the key for every per-city LocalStorage read and
     * write, so changing it without reloading leaves the lists of another city in memory.
     */
    private String cityKey = null;
    /**
     * Route from cities whose getId() equals cityKey; set by selectCity and setProviders, cleared
     * together with cityKey by clearUnknownCity.
     */
    private Route city = null;
    private ArrayList<Route> cities;
    /**
     * Created once and never replaced; selectCity clears and reseeds its indexes, and
     * setPriceInfo feeds price results into it.
     */
    private Session session = new Session();
    private String regionCode = null;
    private ArrayList<Place> addressObjects = null;
    private ArrayList<Favorite> favorites = null;
    private ArrayList<Station> history = null;
    private ArrayList<Place> airportsAndStations = null;
    private ArrayList<AddressItem> addressHistory = null;
    private Bundle cancelOrderResult = null;
    private Bundle listenPasswordResult = null;
    private Bundle testPasswordResult = null;
    private Bundle startResult = null;
    private Bundle removeHistoryResult = null;
    private Bundle favoritesStatus = null;
    private Bundle historyStatus = null;
    private Bundle addressObjectsStatus = null;
    private Bundle addFavoriteResult = null;
    private Bundle updateFavoriteResult = null;
    private Bundle reverseGeocodeResult = null;
    private Bundle orderResult = null;
    private Bundle smsResult = null;
    private Bundle driverArgs = null;
    private Bundle routeInfoArgs = null;
    private Bundle geocodeResult = null;
    private AuthInfo account = null;
    private Response ordersState = null;
    private Settings priceInfo = null;
    private Settings pendingLocation = null;
    private Contact corpAccount = null;
    private Result cardsResult = null;
    private AddCardResult addCardResult = null;
    private ResultMessage removeCardResult = null;
    private ErrorMessage sendLocationStatus = null;
    private ReplyMessage sendTipsStatus = null;
    private StatusMessage payStatus = null;
    private ArrayList<Document> tariffsInfo = null;
    private Snapshot tariffsIntro = null;
    private TripData corpBalanceData = null;
    private Config config = new Config(new ArrayList<String>());
    /**
     * In-memory flag behind isOrderPlaced, independent of the persisted "city_was_choosen"
     * preference.
     */
    private boolean orderPlaced = false;
    private FacebookLogger eventLogger = null;
    /**
     * Written only by setLocaleString; getLocaleString reads the preference written by saveLocale
     * instead of this field.
     */
    private String localeString = null;

    private String deviceId = null;
    private String macAddress = null;
    /**
     * SHA-1 hex of deviceId followed by macAddress, computed once in onCreate.
     */
    private String deviceHash = null;
    /**
     * Stays null if createTrustContext failed or before onCreate reaches the end.
     */
    private SSLContext sslContext = null;

    private RequestDispatcher requestDispatcher;

    /** The order's screen registers itself here while it is open. */
    private OnBundleActionListener listener;

    public void setListener(OnBundleActionListener listener) {
        this.listener = listener;
    }

    public Bundle getGeocodeResult() {
        return geocodeResult;
    }

    /**
     * Read from a resource so the value follows resource qualifiers; an empty resource gives null,
     * anything else is lower-cased.
     */
    public String getLanguage() {
        String language = getResources().getString(R.string.language_string);
        return !TextUtils.isEmpty(language) ? language.toLowerCase() : null;
    }

    public String getCitiesLanguage() {
        String language = getResources().getString(R.string.cities_language_string);
        return !TextUtils.isEmpty(language) ? language.toLowerCase() : null;
    }

    public ArrayList<Place> getAirportsAndStations() {
        return airportsAndStations;
    }

    /**
     * Clears the account in memory and its stored files; per-city lists and caches are left as
     * they are.
     */
    public void clearAccount()
    {
        this.account = null;
        LocalStorage.deleteAccountFiles(this);
    }

    public Snapshot getTariffsIntro()
    {
        return tariffsIntro;
    }

    public ArrayList<Document> getTariffsInfo()
    {
        return tariffsInfo;
    }

    public TripData getCorpBalanceData() {
        return corpBalanceData;
    }

    /**
     * Returns cardsResult (the cards Result); the Response object is returned by getOrdersState.
     */
    public Result getCardsResult()
    {
        return cardsResult;
    }

    /**
     * First card of the current state, or null when there is no state or no items; items [A, B]
     * give A.
     */
    public CardInfo getCardInfo()
    {
        if (this.cardsResult != null)
        {
            ArrayList<CardInfo> cards = cardsResult.getCards();
            if (cards != null && !cards.isEmpty())
                return cards.get(0);
        }
        return null;
    }

    public AddCardResult getAddCardResult() {
        return addCardResult;
    }

    public ResultMessage getRemoveCardResult()
    {
        return removeCardResult;
    }

    public ErrorMessage getSendLocationStatus()
    {
        return sendLocationStatus;
    }

    public ReplyMessage getSendTipsStatus()
    {
        return sendTipsStatus;
    }

    public StatusMessage getPayStatus()
    {
        return payStatus;
    }

    public boolean isPreferForeigner()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefer_foreigner", false);
    }

    public void markLocaleChanged()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so a read right after, from any component, already sees
        // the flag.
        preferences.edit().putBoolean("locale_changed", true).commit();
    }

    /**
     * Read-and-clear: after one markLocaleChanged, the first call returns true and every later
     * call returns false.
     */
    public boolean isLocaleChanged()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean changed = preferences.getBoolean("locale_changed", false);
        preferences.edit().putBoolean("locale_changed", false).commit();
        return changed;
    }

    /**
     * Null when nothing was saved; the value "default" is treated by applyLocale as the device
     * locale.
     */
    public String getLocaleString()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("locale_string", null);
    }

    @SuppressLint("ApplySharedPref")
    public void markCityChosen()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("city_was_choosen", true).commit();
    }

    public boolean isCityChosen()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("city_was_choosen", false);
    }

    public boolean isCityAutodetection()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so autodetection stays on until setCityAutodetection(false) is stored.
        return preferences.getBoolean("city_autodetection", true);
    }

    public boolean isGooglePlayFlag()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("google_play_flag", false);
    }

    public SSLContext getSslContext()
    {
        return sslContext;
    }

    /**
     * Drops cityKey and city when the city list no longer contains a city with that key; with key
     * "x" and cities "a", "b" both are cleared. Does nothing when the list is empty or no key is
     * set.
     */
    public void clearUnknownCity()
    {
        String id;
        if (cities != null && !cities.isEmpty() && !TextUtils.isEmpty(cityKey))
        {
            Route found = null;
            for (Route item : cities)
            {
                id = item.getId();
                if (!TextUtils.isEmpty(id) && id.equals(cityKey))
                {
                    found = item;
                    break;
                }
            }
            if (found == null)
            {
                cityKey = null;
                this.city = null;
            }
        }
    }

    public boolean isOrderPlaced()
    {
        return orderPlaced;
    }

    private boolean isPlayServicesAvailable() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return result == ConnectionResult.SUCCESS;
    }

    // Builds a TLS context that trusts only the bundled CA certificate
    private SSLContext createTrustContext()
    {
        // Stays null when any step below throws, which is then what getSslContext returns.
        SSLContext result = null;
        try
        {
            AssetManager assetManager = getAssets();
            // The CA certificate is read from the app assets under crt/.
            InputStream caInput = new BufferedInputStream(assetManager.open("crt/comodorsacertificationauthority.crt"));
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(caInput);
            caInput.close();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty keystore, so the single entry added next is the
            // only trusted certificate.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificate);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random source lets
            // the provider choose its default.
            context.init(null, tmf.getTrustManagers(), null);
            result = context;
        }
        catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | KeyManagementException e)
        {
        }
        return result;
    }

    /**
     * Only asks the dispatcher to deliver the result for requestId; no state changes here.
     */
    public void onTariffsLoaded(int requestId)
    {
        requestDispatcher.scheduleResultDelivery(this, requestId);
    }

    public void onNearbyStationsLoaded(int requestId, ArrayList<Place> value)
    {
        // Assigned before scheduling so the delivered result already sees the new airports and
        // stations.
        airportsAndStations = value;
        requestDispatcher.scheduleResultDelivery(this, requestId);
    }

    public void applyLocale(Activity activity)
    {
        // A missing, empty or "default" saved value all mean the device locale; a saved "en"
        // becomes new Locale("en").
        String localeString = getLocaleString();
        if (localeString != null)
        {
            if (localeString.equalsIgnoreCase("default"))
                localeString = null;
        }
        Locale locale = TextUtils.isEmpty(localeString) ? Locale.getDefault() : new Locale(localeString);
        Resources cfgResources = activity.getBaseContext().getResources();
        Configuration conf = cfgResources.getConfiguration();
        // Mutates the configuration object from the base context resources, then pushes it to the
        // activity resources; it must be called for each activity that should show the locale.
        conf.locale = locale;

        Resources resources = activity.getResources();
        resources.updateConfiguration(conf, cfgResources.getDisplayMetrics());
    }

    public void setCancelOrderResult(Bundle value)
    {
        cancelOrderResult = value;
    }

    public void setCorpBalanceData(TripData data) {
        this.corpBalanceData = data;
    }

    public void setAddCardResult(AddCardResult result) {
        this.addCardResult = result;
    }

    public void setPreferForeigner(boolean value)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefer_foreigner", value).commit();
    }

    /**
     * A fresh Snapshot is built on every call, so a reader holding the previous one sees its
     * values unchanged.
     */
    public void setTariffsIntro(boolean loaded, SparseArray<Document> documents, Document document)
    {
        Snapshot snapshot = new Snapshot();
        snapshot.loaded = loaded;
        snapshot.documents = documents;
        snapshot.document = document;
        tariffsIntro = snapshot;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing in attachBaseContext makes classes in secondary dex files resolvable before
        // onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    public RequestDispatcher getRequestDispatcher() { return requestDispatcher; }

    public void setAddFavoriteResult(Bundle value)
    {
        addFavoriteResult = value;
    }

    public void setPendingLocation(Settings settings)
    {
        pendingLocation = settings;
    }

    /**
     * Removes the first history order whose id equals orderId, then saves the history and rebuilds
     * and saves the address history from it. Breaking right after remove stops the for-each from
     * iterating a modified list. An empty code skips removal but still saves and rebuilds.
     */
    public void removeHistoryOrder(String orderId)
    {
        if (!TextUtils.isEmpty(orderId))
            for (Station item : history)
                if (item.getId().equals(orderId))
                {
                    history.remove(item);
                    break;
                }
        LocalStorage.saveHistory(this, cityKey, history);
        addressHistory = LocalStorage.sortAddressesByPopularity(history);
        LocalStorage.saveAddressHistory(this, cityKey, addressHistory);
    }

    /**
     * Stored under the current cityKey, so corporate accounts are kept separately for each city.
     */
    public void saveCorpData(String login, String password, String name)
    {
        corpAccount = new Contact(login, password, name);
        LocalStorage.saveContact(this, cityKey, corpAccount);
    }

    public void setTariffsInfo(ArrayList<Document> value)
    {
        tariffsInfo = value;
    }

    /**
     * Favorites are saved under the current cityKey; the request bundle is kept beside them for
     * later reads.
     */
    public void setFavorites(ArrayList<Favorite> value, Bundle requestArgs)
    {
        favorites = value;
        favoritesStatus = requestArgs;
        LocalStorage.saveFavorites(this, cityKey, value);
    }

    @SuppressLint("ApplySharedPref")
    public void setCityAutodetection(boolean autodetect)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("city_autodetection", autodetect).commit();
    }

    public AuthInfo getAuthInfo()
    {
        return account;
    }

    /**
     * The address history is always derived from the history by popularity, so each update saves
     * both lists under cityKey to keep them consistent.
     */
    public void setHistory(ArrayList<Station> value, Bundle requestArgs)
    {
        history = value;
        historyStatus = requestArgs;
        LocalStorage.saveHistory(this, cityKey, history);
        addressHistory = LocalStorage.sortAddressesByPopularity(history);
        LocalStorage.saveAddressHistory(this, cityKey, addressHistory);
    }

    public void setUpdateFavoriteResult(Bundle value)
    {
        updateFavoriteResult = value;
    }

    public void setLocaleString(String value)
    {
        localeString = value;
    }

    public void setOrderPlaced(boolean placed)
    {
        orderPlaced = placed;
    }

    public Contact getContact()
    {
        return corpAccount;
    }

    public void setListenPasswordResult(Bundle value)
    {
        listenPasswordResult = value;
    }

    public void saveLocale(String localeSetting)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putString("locale_string", localeSetting).commit();
    }

    public ArrayList<Route> getCities()
    {
        return cities;
    }

    public void setTestPasswordResult(Bundle value)
    {
        testPasswordResult = value;
    }

    /**
     * Ignored until onCreate has created the logger.
     */
    public void trackEvent(String value)
    {
        if (eventLogger != null)
            eventLogger.logEvent(value);
    }

    public Route getCity()
    {
        return city;
    }

    /**
     * The id comes from "request_id", 0 when absent; value must not be null.
     */
    public void setStartResult(Bundle value)
    {
        startResult = value;
        int requestId = value.getInt("request_id", 0);
        requestDispatcher.scheduleResultDelivery(this, requestId);
    }

    public String getCityKey()
    {
        return cityKey;
    }

    public void onReverseGeocodeResult(Bundle value)
    {
        reverseGeocodeResult = value;
    }

    public Session getSession()
    {
        return session;
    }

    public void setOrderResult(Bundle value)
    {
        orderResult = value;
    }

    public ArrayList<Place> getAddressObjects()
    {
        return addressObjects;
    }

    public void setRouteInfoArgs(Bundle value)
    {
        routeInfoArgs = value;
    }

    public ArrayList<AddressItem> getAddressHistory()
    {
        return addressHistory;
    }

    public void setRemoveHistoryResult(Bundle value)
    {
        removeHistoryResult = value;
    }

    public Bundle getAddressObjectsStatus()
    {
        return addressObjectsStatus;
    }

    public void setDriverArgs(Bundle value)
    {
        driverArgs = value;
    }

    public Bundle getCancelOrderResult()
    {
        return cancelOrderResult;
    }

    public void onStreetLookupResult(Bundle value)
    {
        geocodeResult = value;
    }

    public ArrayList<Favorite> getFavorites()
    {
        return favorites;
    }

    /**
     * Clears memory only; the stored history and the current address history remain untouched.
     */
    public void resetHistory()
    {
        history = null;
        historyStatus = null;
    }

    public Response getOrdersState()
    {
        return ordersState;
    }

    public ArrayList<Station> getHistory()
    {
        return history;
    }

    /**
     * Returns the object passed to setPriceInfo.
     */
    public Settings getPriceInfo()
    {
        return priceInfo;
    }

    public Bundle getAddFavoriteResult()
    {
        return addFavoriteResult;
    }

    public Bundle getUpdateFavoriteResult()
    {
        return updateFavoriteResult;
    }

    public Bundle getListenPasswordResult()
    {
        return listenPasswordResult;
    }

    public Config getConfig()
    {
        return config;
    }

    public void setConfig(Config value)
    {
        config = value;
    }

    public void setSmsResult(Bundle value)
    {
        smsResult = value;
    }

    public Bundle getSmsResult()
    {
        return smsResult;
    }

    public Bundle getTestPasswordResult()
    {
        return testPasswordResult;
    }

    public Bundle getStartResult()
    {
        return startResult;
    }

    public Bundle getReverseGeocodeResult()
    {
        return reverseGeocodeResult;
    }

    public Bundle getOrderResult()
    {
        return orderResult;
    }

    public Bundle getRouteInfoArgs()
    {
        return routeInfoArgs;
    }

    public Bundle getRemoveHistoryResult()
    {
        return removeHistoryResult;
    }

    /**
     * A null or empty list is ignored, keeping the previous list and its stored copy. Otherwise it
     * stores the list, re-resolves city for the current key (city keeps its old value when no
     * city matches) and records the refresh time.
     */
    public void setProviders(ArrayList<Route> value)
    {
        if (value == null || value.size() == 0)
            return;
        cities = value;
        LocalStorage.saveCities(this, value);
        if (!TextUtils.isEmpty(cityKey))
        {
            for (Route item : cities)
            {
                String id = item.getId();
                if (!TextUtils.isEmpty(id) && id.equals(cityKey))
                {
                    city = item;
                    break;
                }
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Time is stored as epoch milliseconds.
        editor.putLong("last_cities_refresh", (new Date()).getTime());
        editor.commit();

    }

    public void setAddressObjects(ArrayList<Place> places, Bundle requestArgs)
    {
        addressObjects = places;
        addressObjectsStatus = requestArgs;
    }

    /**
     * Prefers the current city when its getId() matches the name ignoring case; otherwise scans
     * every city without breaking, so the last match wins. Phones are set on the Route
     * object in place.
     */
    public void setCityPhones(String cityId, String[] phones)
    {
        Route changedCity = null;
        if (city != null && city.getId().equalsIgnoreCase(cityId))
        {
            changedCity = city;
        }
        if (changedCity == null)
        {
            if (cities != null)
            {
                for (Route city : cities)
                    if (city.getId().equalsIgnoreCase(cityId))
                        changedCity = city;
            }
        }
        if (changedCity != null)
            changedCity.setPhones(phones);
    }

    /**
     * Always replaces and saves the account. When the previous account had a non-empty login
     * different from the new name, cached lists are dropped in memory only: old "a", new "b"
     * clears them; old "a", new "a" keeps them.
     */
    public void saveAuthInfo(String code, String login, String password)
    {
        AuthInfo existingAccount = account;
        account = new AuthInfo(code, login, password);
        LocalStorage.saveAccount(this, new Driver(code, login, password, null));
        if (existingAccount != null)
        {
            String oldLogin = existingAccount.getLogin();
            if (!TextUtils.isEmpty(oldLogin) && !oldLogin.equals(login))
            {
                favorites = null;
                corpAccount = null;
                history = null;
                addressHistory = null;
                airportsAndStations = null;
            }
        }
    }

    /**
     * Ignored when there are no cities or the id is empty; city changes only when a city with
     * that key exists.
     */
    public void selectCity(String cityId)
    {
        if (cities == null || cities.size() <= 0 || TextUtils.isEmpty(cityId))
            return;
        for (Route item : cities)
        {
            String id = item.getId();
            if (!TextUtils.isEmpty(id) && id.equals(cityId))
            {
                city = item;
                break;
            }
        }
        if (city == null || !cityId.equals(city.getId()))
            return;
        // Selecting the same key again keeps the loaded lists; a new key resets ordersState and the
        // session, seeds the indexes with the first tariff id of the city and 0, reloads the
        // per-city lists and clears the airports and stations.
        if (cityKey == null || !cityKey.equals(cityId))
        {
            cityKey = cityId;
            LocalStorage.saveCurrentCityId(this, cityId);
            ordersState = null;
            session.resetOrder();
            session.setTariff(city.getTariff(0).getId(), 0);
            favorites = LocalStorage.loadFavorites(this, cityId);
            history = LocalStorage.loadHistory(this, cityId);
            corpAccount = LocalStorage.loadCredentials(this, cityId);
            addressHistory = LocalStorage.loadAddressHistory(this, cityId);
            airportsAndStations = null;
        }
        int tariffId = session.getTariffId();
        int tariffIndex = session.getTariffIndex();
        // Indexes are reseeded when either of them is negative, even if the key did not change.
        if (tariffIndex < 0 || tariffId < 0)
            session.setTariff(city.getTariff(0).getId(), 0);

        String cityPhone = null;
        // This local shadows the field, so the city is reached through this.city below.
        String title = null;
        if (this.city != null)
        {
            title = this.city.getTitle();
            ArrayList<Order> tariffs = this.city.getTariffs();
            if (tariffs != null)
            {
                Order firstTariff = tariffs.get(0);
                if (firstTariff != null)
                    cityPhone = firstTariff.getOperatorPhone();
            }
        }
        // The last city phone is saved only when both the city's getTitle() and the first tariff's
        // phone are non-empty; otherwise the stored pair is cleared with nulls.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(cityPhone))
            LocalStorage.saveLastCityPhone(this, title, cityPhone);
        else
            LocalStorage.saveLastCityPhone(this, null, null);
    }

    /**
     * Cards are persisted only when opStatus is set and the result succeeded; onCreate passes
     * false so loaded cards are not written back.
     */
    public void onCardsLoaded(Result value, boolean save)
    {
        cardsResult = value;
        if (save && value != null && value.isSuccess())
            LocalStorage.saveCards(this, value.getCards());
    }

    public void setOrdersState(Response value)
    {
        ordersState = value;
    }

    /**
     * value must not be null; its success flag, price, note and route are forwarded into
     * the session.
     */
    public void setPriceInfo(Settings value)
    {
        priceInfo = value;
        session.setRouteResult(value.isSuccess(), value.getPrice(), value.getNote(), value.getRoute());
    }

    public void setPayStatus(StatusMessage value)
    {
        payStatus = value;
    }

    public void setRemoveCardResult(ResultMessage value)
    {
        removeCardResult = value;
    }

    public void setSendLocationStatus(ErrorMessage value)
    {
        sendLocationStatus = value;
    }

    public void setSendTipsStatus(ReplyMessage value)
    {
        sendTipsStatus = value;
    }

    /**
     * Produces upper-case hex with two digits per byte, so a 20-byte SHA-1 gives 40 characters;
     * byte 0x0A becomes "0A". Any exception returns null.
     */
    private String sha1Hex(String srcString)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = digest.digest(srcString.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte value : bytes)
            {
                builder.append(String.format("%02X", value));
            }
            return builder.toString();
        }
        catch (Exception ex)
        {

        }
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        FlurryAgent.setLogEnabled(false);
        // Flurry is started with logging turned off, before the instance is published.
        new FlurryAgent.Builder().withLogEnabled(false).build(this, "YOUR_FLURRY_API_KEY");
        com.appsflyer.AppsFlyerLib.getInstance().start(this, "YOUR_APPSFLYER_DEV_KEY");

        // Runs only when AppConfig.flavor is Rutaxi.
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi)
            com.amplitude.api.Amplitude.getInstance().initialize(this, "YOUR_API_KEY").enableForegroundTracking(this);

        // From here on getInstance returns this object.
        instance = this;
        requestDispatcher = new RequestDispatcher(this);
        Driver storedAccount = LocalStorage.loadAccount(this);
        String currentCityId = null;
        // A stored account counts as complete only with a non-empty login and password; only then
        // is the current city id read.
        if (storedAccount != null && !TextUtils.isEmpty(storedAccount.getLogin()) && !TextUtils.isEmpty(storedAccount.getPassword()))
        {
            currentCityId = LocalStorage.loadCurrentCityId(this);
        }
        else
        {
            // migrate the account stored in the legacy format
            Driver legacyAccount = LocalStorage.loadLegacyAccount(this);
            // When the older record has a login and password, they are copied into the loaded
            // record and saved, and its city id becomes the current city id if non-empty.
            if (legacyAccount != null && !TextUtils.isEmpty(legacyAccount.getLogin()) && !TextUtils.isEmpty(legacyAccount.getPassword()))
            {
                storedAccount.setLogin(legacyAccount.getLogin());
                storedAccount.setPassword(legacyAccount.getPassword());
                LocalStorage.saveAccount(this, storedAccount);
                String legacyCityId = legacyAccount.getCityId();
                if (!TextUtils.isEmpty(legacyCityId))
                {
                    LocalStorage.saveCurrentCityId(this, legacyCityId);
                    currentCityId = legacyCityId;
                }
            }
        }
        // An AuthInfo is built whenever any record was loaded, complete or not.
        if (storedAccount != null)
        {
            account = new AuthInfo(storedAccount.getCode(), storedAccount.getLogin(), storedAccount.getPassword());
        }
        ArrayList<Route> cities = LocalStorage.loadCities(this);
        // The stored city list is used only when non-empty; otherwise cities stays null until
        // setProviders.
        if (cities != null && !cities.isEmpty())
        {
            this.cities = cities;
        }
        this.cityKey = currentCityId;
        // Per-city lists load only when a city key is known, the same lists that selectCity
        // reloads.
        if (!TextUtils.isEmpty(cityKey))
        {
            this.favorites = LocalStorage.loadFavorites(this, cityKey);
            this.history = LocalStorage.loadHistory(this, cityKey);
            this.corpAccount = LocalStorage.loadCredentials(this, cityKey);
            this.addressHistory = LocalStorage.loadAddressHistory(this, cityKey);
        }
        this.session.resetOrder();
        ArrayList<CardInfo> cards = LocalStorage.loadCards(this);
        // Stored cards are wrapped in a successful Result; passing false avoids saving them
        // straight back.
        onCardsLoaded(new Result(true, cards, null), false);

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // Any failure, such as a missing permission or no telephony service, leaves deviceId
            // null.
            deviceId = telephonyManager.getDeviceId();
        }
        catch (Exception ex)
        {

        }
        try
        {
            WifiManager wifiMan = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        }
        catch (Exception ex)
        {
        }
        // Null parts are replaced by empty strings; deviceId "123" with no MAC address hashes
        // "123".
        deviceHash = sha1Hex((deviceId != null ? deviceId : "") + (macAddress != null ? macAddress : ""));
        // Push registration starts only when Play services are available.
        if (isPlayServicesAvailable())
        {
            Intent intent = new Intent(this, RegistrationJobIntentService.class);
            RegistrationJobIntentService.startRegistration(this, intent);
        }
        // The final value reads "OSMDroid/2.1 (its; <title> <versionName>)"; the version stays "0"
        // when the package lookup fails.
        String userAgentValue = getString(R.string.osmdroid_useragent_title);
        String version = "0";
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException exception)
        {

        }
        userAgentValue += " " + version;
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("OSMDroid/2.1" + " (its; " + userAgentValue + ")");
        // Built late in onCreate, so getSslContext returns null until this point and also when
        // building failed.
        this.sslContext = createTrustContext();

        // Created last; trackEvent calls made before this point are dropped.
        eventLogger = new FacebookLogger(this);

    }
}
