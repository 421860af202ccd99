/*
 * Keeps process-wide client state: the city list, the current city and its key, per-city
 * cached lists (tariffs, orders, zones, contact details) mirrored to LocalStorage, and many
 * Bundles handed between screens. onCreate restores the stored account and current city, loads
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
     * setLocationInfo feeds route results into it.
     */
    private Session cityStats = new Session();
    private String regionCode = null;
    private ArrayList<Place> filters = null;
    private ArrayList<Favorite> tariffs = null;
    private ArrayList<Station> orders = null;
    private ArrayList<Place> options = null;
    private ArrayList<AddressItem> zones = null;
    private Bundle mainArgs = null;
    private Bundle paymentArgs = null;
    private Bundle promoArgs = null;
    private Bundle requestArgs = null;
    private Bundle stopArgs = null;
    private Bundle tariffArgs = null;
    private Bundle orderArgs = null;
    private Bundle filterArgs = null;
    private Bundle routeArgs = null;
    private Bundle zoneArgs = null;
    private Bundle serviceArgs = null;
    private Bundle vehicleArgs = null;
    private Bundle pendingArgs = null;
    private Bundle driverArgs = null;
    private Bundle routeInfoArgs = null;
    private Bundle mapArgs = null;
    private AuthInfo account = null;
    private Response cityInfo = null;
    private Settings locationInfo = null;
    private Settings pendingLocation = null;
    private Contact accountInfo = null;
    private Result cityState = null;
    private AddCardResult preorder = null;
    private ResultMessage settings = null;
    private ErrorMessage firstTariff = null;
    private ReplyMessage secondTariff = null;
    private StatusMessage profile = null;
    private ArrayList<Document> services = null;
    private Snapshot searchResult = null;
    private TripData paymentMethod = null;
    private Config config = new Config(new ArrayList<String>());
    /**
     * In-memory flag behind isOrderPlaced, independent of the persisted "city_was_choosen"
     * preference.
     */
    private boolean cityChosen = false;
    private FacebookLogger messenger = null;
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

    private RequestDispatcher serviceHelper;

    /** The order's screen registers itself here while it is open. */
    private OnBundleActionListener listener;

    public void setListener(OnBundleActionListener listener) {
        this.listener = listener;
    }

    public Bundle getGeocodeResult() {
        return mapArgs;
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
        return options;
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
        return searchResult;
    }

    public ArrayList<Document> getTariffsInfo()
    {
        return services;
    }

    public TripData getCorpBalanceData() {
        return paymentMethod;
    }

    /**
     * Returns cityState (the cards Result); the Response object is returned by getResponse.
     */
    public Result getCardsResult()
    {
        return cityState;
    }

    /**
     * First card of the current state, or null when there is no state or no items; items [A, B]
     * give A.
     */
    public CardInfo getCardInfo()
    {
        if (this.cityState != null)
        {
            ArrayList<CardInfo> cards = cityState.getCards();
            if (cards != null && !cards.isEmpty())
                return cards.get(0);
        }
        return null;
    }

    public AddCardResult getAddCardResult() {
        return preorder;
    }

    public ResultMessage getRemoveCardResult()
    {
        return settings;
    }

    public ErrorMessage getSendLocationStatus()
    {
        return firstTariff;
    }

    public ReplyMessage getSendTipsStatus()
    {
        return secondTariff;
    }

    public StatusMessage getPayStatus()
    {
        return profile;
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
        String from;
        Route currentCity = null;
        if (cities != null && !cities.isEmpty() && !TextUtils.isEmpty(cityKey))
        {
            Route found = null;
            for (Route item : cities)
            {
                from = item.getId();
                if (!TextUtils.isEmpty(from) && from.equals(cityKey))
                {
                    found = item;
                    break;
                }
            }
            currentCity = found;
            if (currentCity == null)
            {
                cityKey = null;
                this.city = null;
            }
        }
    }

    public boolean isOrderPlaced()
    {
        return cityChosen;
    }

    private boolean isPlayServicesAvailable() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // 0 means Google Play services are available
        return result == 0;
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
        serviceHelper.scheduleResultDelivery(this, requestId);
    }

    public void onNearbyStationsLoaded(int requestId, ArrayList<Place> value)
    {
        // Assigned before scheduling so the delivered result already sees the new options.
        options = value;
        serviceHelper.scheduleResultDelivery(this, requestId);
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
        mainArgs = value;
    }

    public void setTripData(TripData paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setAddCardResult(AddCardResult preorder) {
        this.preorder = preorder;
    }

    public void setPreferForeigner(boolean value)
    {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefer_foreigner", value).commit();
    }

    /**
     * A fresh Snapshot is built on every call, so a reader holding the previous one sees its
     * values unchanged.
     */
    public void setBrandDocuments(boolean valid, SparseArray<Document> images, Document current)
    {
        Snapshot snapshot = new Snapshot();
        snapshot.loaded = valid;
        snapshot.documents = images;
        snapshot.document = current;
        searchResult = snapshot;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing in attachBaseContext makes classes in secondary dex files resolvable before
        // onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    public RequestDispatcher getRequestDispatcher() { return serviceHelper; }

    public void setAddFavoriteResult(Bundle value)
    {
        routeArgs = value;
    }

    public void setPendingLocation(Settings settings)
    {
        pendingLocation = settings;
    }

    /**
     * Removes the first history order whose id equals orderCode, then saves the history and rebuilds
     * and saves zones from them. Breaking right after remove stops the for-each from iterating a
     * modified list. An empty code skips removal but still saves and rebuilds.
     */
    public void removeOrder(String orderCode)
    {
        if (!TextUtils.isEmpty(orderCode))
            for (Station item : orders)
                if (item.getId().equals(orderCode))
                {
                    orders.remove(item);
                    break;
                }
        LocalStorage.saveOrders(this, cityKey, orders);
        zones = LocalStorage.sortRoutesByPopularity(orders);
        LocalStorage.saveRoutes(this, cityKey, zones);
    }

    /**
     * Stored under the current cityKey, so contact details are kept separately for each city.
     */
    public void saveCorpData(String login, String password, String name)
    {
        accountInfo = new Contact(login, password, name);
        LocalStorage.saveContact(this, cityKey, accountInfo);
    }

    public void setDocuments(ArrayList<Document> value)
    {
        services = value;
    }

    /**
     * Favorites are saved under the current cityKey; the request bundle is kept beside them for
     * later reads.
     */
    public void setFavorites(ArrayList<Favorite> favorites, Bundle requestArgs)
    {
        tariffs = favorites;
        tariffArgs = requestArgs;
        LocalStorage.saveFavorites(this, cityKey, favorites);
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
     * Zones are always derived from orders by popularity, so each update saves both lists under
     * cityKey to keep them consistent.
     */
    public void setHistory(ArrayList<Station> history, Bundle requestArgs)
    {
        orders = history;
        orderArgs = requestArgs;
        LocalStorage.saveOrders(this, cityKey, orders);
        zones = LocalStorage.sortRoutesByPopularity(orders);
        LocalStorage.saveRoutes(this, cityKey, zones);
    }

    public void setUpdateFavoriteResult(Bundle value)
    {
        zoneArgs = value;
    }

    public void setLocaleString(String value)
    {
        localeString = value;
    }

    public void setOrderPlaced(boolean visible)
    {
        cityChosen = visible;
    }

    public Contact getContact()
    {
        return accountInfo;
    }

    public void setPaymentArgs(Bundle value)
    {
        paymentArgs = value;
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
        promoArgs = value;
    }

    /**
     * Ignored until onCreate has created the logger.
     */
    public void trackEvent(String value)
    {
        if (messenger != null)
            messenger.logEvent(value);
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
        requestArgs = value;
        int cityId = value.getInt("request_id", 0);
        serviceHelper.scheduleResultDelivery(this, cityId);
    }

    public String getCityKey()
    {
        return cityKey;
    }

    public void onReverseGeocodeResult(Bundle value)
    {
        serviceArgs = value;
    }

    public Session getSession()
    {
        return cityStats;
    }

    public void setOrderResult(Bundle value)
    {
        vehicleArgs = value;
    }

    public ArrayList<Place> getAddressObjects()
    {
        return filters;
    }

    public void setRouteInfoArgs(Bundle value)
    {
        routeInfoArgs = value;
    }

    public ArrayList<AddressItem> getAddressHistory()
    {
        return zones;
    }

    public void setRemoveHistoryResult(Bundle value)
    {
        stopArgs = value;
    }

    public Bundle getAddressObjectsStatus()
    {
        return filterArgs;
    }

    public void setDriverArgs(Bundle value)
    {
        driverArgs = value;
    }

    public Bundle getCancelOrderResult()
    {
        return mainArgs;
    }

    public void onStreetLookupResult(Bundle value)
    {
        mapArgs = value;
    }

    public ArrayList<Favorite> getFavorites()
    {
        return tariffs;
    }

    /**
     * Clears memory only; stored orders and the current zones list remain untouched.
     */
    public void resetOrders()
    {
        orders = null;
        orderArgs = null;
    }

    public Response getResponse()
    {
        return cityInfo;
    }

    public ArrayList<Station> getHistory()
    {
        return orders;
    }

    /**
     * Returns the object passed to setLocationInfo.
     */
    public Settings getLocationInfoValue()
    {
        return locationInfo;
    }

    public Bundle getAddFavoriteResult()
    {
        return routeArgs;
    }

    public Bundle getUpdateFavoriteResult()
    {
        return zoneArgs;
    }

    public Bundle getPaymentArgs()
    {
        return paymentArgs;
    }

    public Config getConfig()
    {
        return config;
    }

    public void setConfig(Config value)
    {
        config = value;
    }

    public void setPendingArgs(Bundle value)
    {
        pendingArgs = value;
    }

    public Bundle getPendingArgs()
    {
        return pendingArgs;
    }

    public Bundle getTestPasswordResult()
    {
        return promoArgs;
    }

    public Bundle getStartResult()
    {
        return requestArgs;
    }

    public Bundle getServiceArgs()
    {
        return serviceArgs;
    }

    public Bundle getOrderResult()
    {
        return vehicleArgs;
    }

    public Bundle getRouteInfoArgs()
    {
        return routeInfoArgs;
    }

    public Bundle getRemoveHistoryResult()
    {
        return stopArgs;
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
                String from = item.getId();
                if (!TextUtils.isEmpty(from) && from.equals(cityKey))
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
        filters = places;
        filterArgs = requestArgs;
    }

    /**
     * Prefers the current city when its getId() matches the name ignoring case; otherwise scans
     * every city without breaking, so the last match wins. Phones are set on the Route
     * object in place.
     */
    public void setCityPhones(String cityName, String[] phones)
    {
        Route changedCity = null;
        if (city != null && city.getId().equalsIgnoreCase(cityName))
        {
            changedCity = city;
        }
        if (changedCity == null)
        {
            if (cities != null)
            {
                for (Route city : cities)
                    if (city.getId().equalsIgnoreCase(cityName))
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
    public void saveAuthInfo(String cityId, String name, String callSign)
    {
        AuthInfo existingAccount = account;
        AuthInfo newAccount = new AuthInfo(cityId, name, callSign);
        account = newAccount;
        LocalStorage.saveAccount(this, new Driver(cityId, name, callSign, null));
        if (existingAccount != null)
        {
            String oldLogin = existingAccount.getLogin();
            if (!TextUtils.isEmpty(oldLogin) && !oldLogin.equals(name))
            {
                tariffs = null;
                accountInfo = null;
                orders = null;
                zones = null;
                options = null;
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
            String from = item.getId();
            if (!TextUtils.isEmpty(from) && from.equals(cityId))
            {
                city = item;
                break;
            }
        }
        if (city == null || !cityId.equals(city.getId()))
            return;
        // Selecting the same key again keeps the loaded lists; a new key resets cityInfo and the
        // stats, seeds the indexes with the first tariff id of the city and 0, reloads the per-city
        // lists and clears options.
        if (cityKey == null || !cityKey.equals(cityId))
        {
            cityKey = cityId;
            LocalStorage.saveCurrentCityId(this, cityId);
            cityInfo = null;
            cityStats.resetOrder();
            cityStats.setIndexes(city.getTariff(0).getId(), 0);
            tariffs = LocalStorage.loadFavorites(this, cityId);
            orders = LocalStorage.loadOrders(this, cityId);
            accountInfo = LocalStorage.loadCredentials(this, cityId);
            zones = LocalStorage.loadRoutes(this, cityId);
            options = null;
        }
        int defaultCityId = cityStats.getStartIndex();
        int defaultServiceId = cityStats.getEndIndex();
        // Indexes are reseeded when either of them is negative, even if the key did not change.
        if (defaultServiceId < 0 || defaultCityId < 0)
            cityStats.setIndexes(city.getTariff(0).getId(), 0);

        String cityPhone = null;
        // This local shadows the field, so the city is reached through this.city below.
        String city = null;
        if (this.city != null)
        {
            city = this.city.getTitle();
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
        if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(cityPhone))
            LocalStorage.saveLastCityPhone(this, city, cityPhone);
        else
            LocalStorage.saveLastCityPhone(this, (String)null, (String)null);
    }

    /**
     * Cards are persisted only when opStatus is set and the result succeeded; onCreate passes
     * false so loaded cards are not written back.
     */
    public void onCardsLoaded(Result value, boolean opStatus)
    {
        cityState = value;
        if (opStatus && value != null && value.isSuccess())
            LocalStorage.saveCards(this, value.getCards());
    }

    public void setCityInfo(Response value)
    {
        cityInfo = value;
    }

    /**
     * value must not be null; its success flag, price, note and route are forwarded into
     * cityStats.
     */
    public void setLocationInfo(Settings value)
    {
        locationInfo = value;
        cityStats.setRouteResult(value.isSuccess(), value.getPrice(), value.getNote(), value.getRoute());
    }

    public void setPayStatus(StatusMessage value)
    {
        profile = value;
    }

    public void setRemoveCardResult(ResultMessage value)
    {
        settings = value;
    }

    public void setSendLocationStatus(ErrorMessage value)
    {
        firstTariff = value;
    }

    public void setSendTipsStatus(ReplyMessage value)
    {
        secondTariff = value;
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
        serviceHelper = new RequestDispatcher(this);
        Driver driver = LocalStorage.loadAccount(this);
        String currentCityId = null;
        // A stored account counts as complete only with a non-empty login and password; only then
        // is the current city id read.
        if (driver != null && !TextUtils.isEmpty(driver.getLogin()) && !TextUtils.isEmpty(driver.getPassword()))
        {
            currentCityId = LocalStorage.loadCurrentCityId(this);
        }
        else
        {
            // migrate the account stored in the legacy format
            Driver legacyDriver = LocalStorage.loadLegacyAccount(this);
            // When the older record has a login and password, they are copied into the loaded
            // record and saved, and its city id becomes the current city id if non-empty.
            if (legacyDriver != null && !TextUtils.isEmpty(legacyDriver.getLogin()) && !TextUtils.isEmpty(legacyDriver.getPassword()))
            {
                driver.setLogin(legacyDriver.getLogin());
                driver.setPassword(legacyDriver.getPassword());
                LocalStorage.saveAccount(this, driver);
                String oldCityKey = legacyDriver.getCityId();
                if (!TextUtils.isEmpty(oldCityKey))
                {
                    LocalStorage.saveCurrentCityId(this, oldCityKey);
                    currentCityId = oldCityKey;
                }
            }
        }
        // An AuthInfo is built whenever any record was loaded, complete or not.
        if (driver != null)
        {
            account = new AuthInfo(driver.getCode(), driver.getLogin(), driver.getPassword());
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
            this.tariffs = LocalStorage.loadFavorites(this, cityKey);
            this.orders = LocalStorage.loadOrders(this, cityKey);
            this.accountInfo = LocalStorage.loadCredentials(this, cityKey);
            this.zones = LocalStorage.loadRoutes(this, cityKey);
        }
        this.cityStats.resetOrder();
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
        messenger = new FacebookLogger(this);

    }
}
