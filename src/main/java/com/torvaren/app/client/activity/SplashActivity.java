/*
 * Runs the launch chain. On API 23 and later it shows a one-time permission explanation and then
 * the permission request. It then logs in with stored credentials or opens the auth screen, and
 * finally opens city detection. Startup data comes through the service helper; its request id and
 * the progress-bar flag are saved in instance state so a request that finished during recreation
 * is handled in onCreate. Child activities use request codes 0 (auth), 2 (city detection) and 4
 * (explanation), routed in onActivityResult, while 1 belongs to the retry dialogs. On first
 * creation in the Rutaxi flavor, an "rto" link's query parameters are collected and forwarded to
 * city detection.
 */
package com.torvaren.app.client.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.LocalStorage;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.DeepLinksParameters;
import com.torvaren.app.client.data.other.Route;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.dialog.CallRetryDialog;
import com.torvaren.app.client.dialog.ConfirmDialog;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

import java.util.Set;

public class SplashActivity extends BaseActivity
        implements OnBundleActionListener {

    /**
     * Id of the startup data request, 0 when none is pending; saved under
     * START_GET_DATA_REQUEST_ID.
     */
    private int startRequestId;
    /**
     * Mirrors the progress bar's visibility so onCreate can restore it after recreation.
     */
    private boolean showProgressBar = false;
    /**
     * The link's "city" parameter, passed to DetectCityActivity as "external_city"; it stays null
     * without a link.
     */
    private String externalCity;
    /**
     * True only after an "rto" link was parsed; forwarded together with deepLinkParameters.
     */
    private boolean isDeepLink;
    private DeepLinksParameters deepLinkParameters;

    /**
     * Without stored credentials the user is sent to AuthActivity (request 0); otherwise startup
     * data is requested with the current city's url, which may be null.
     */
    private void loginWithStoredCredentials() {
        // A missing or incomplete AuthInfo sends the user to AuthActivity, whose result returns to
        // onActivityResult under code 0.
        AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();
        if (authInfo == null || authInfo.isIncomplete()) {
            final Intent intent = new Intent(SplashActivity.this,
                    AuthActivity.class);

            startActivityForResult(intent, 0);
            return;
        }

        String phoneCode = authInfo.getCode();
        String login = authInfo.getLogin();
        String password = authInfo.getPassword();

        // Stays null when no city has been chosen yet, and the request is sent with a null domain.
        String domain = null;

        Route city = RutaxiOnlineApplication.getInstance().getCity();
        if (city != null) {
            domain = city.getUrl();
        }

        // The returned id is the only one onIntentResult reacts to; the progress bar stays visible
        // until handleStartupResult.
        startRequestId = getServiceHelper().startGetData(domain,
                phoneCode, login, password, true);

        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        showProgressBar = true;
    }

    /**
     * Reads the bundle that the application keeps from the startup request. On success, a false
     * check_status opens AuthActivity (code 0) and a true one opens DetectCityActivity (code 2)
     * with the link data. A missing bundle or an exchange error leads to a retry dialog instead.
     */
    private void handleStartupResult() {
        findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
        showProgressBar = false;

        Bundle bundle = RutaxiOnlineApplication.getInstance().getStartResult();

        // Starts true, so a missing bundle is treated like an exchange error.
        boolean isExchangeError = true;
        if (bundle != null) {
            isExchangeError = bundle.getBoolean("is_exchange_error");
            if (!isExchangeError) {
                boolean needSelectCity = bundle.getBoolean("check_status");
                if (!needSelectCity) {
                    final Intent intent = new Intent(SplashActivity.this,
                            AuthActivity.class);

                    startActivityForResult(intent, 0);
                }
                else {
                    final Intent intent = new Intent(SplashActivity.this,
                            DetectCityActivity.class);
                    intent.putExtra("external_city", externalCity);
                    intent.putExtra("is_deep_links", isDeepLink);
                    intent.putExtra("deep_links_parameters", deepLinkParameters);

                    startActivityForResult(intent, 2);
                    // A transition of (0, 0) disables the animation between the two screens.
                    overridePendingTransition(0, 0);
                }
            }
        }

        if (isExchangeError) {
            // When the last city's display phone and dial number are both stored, the retry dialog
            // also offers a call to that number. Otherwise a plain confirm dialog is shown.
            Pair<String, String> phoneExtraPair = LocalStorage.loadLastCityPhone(SplashActivity.this);
            String phoneDisplay = phoneExtraPair.first;
            String phoneNumber  = phoneExtraPair.second;

            if (!TextUtils.isEmpty(phoneDisplay) && !TextUtils.isEmpty(phoneNumber)) {
                int requestCode = 1;
                String title1 = getString(R.string.message_dialog_title_01);
                String format = getResources().getString(R.string.dialog_yes_no_call_title);
                // The display form fills the format string; the raw number is handed to the dialog
                // separately.
                String title2 = String.format(format, phoneDisplay);

                // Both dialogs use request code 1, so onFirstAction retries the login and
                // onSecondAction closes the splash.
                CallRetryDialog.newInstance(requestCode,
                        title1, title2, phoneNumber, null)
                        .show(getSupportFragmentManager(), "yes_no_retry");
            }
            else {
                int requestCode = 1;
                String title1 = getString(R.string.message_dialog_title_01);
                String title2 = getString(R.string.yes_no_dialog_text_09);

                ConfirmDialog.newInstance(requestCode, title1, title2, null)
                        .show(getSupportFragmentManager(), "yes_no_retry");
            }
        }
    }

    @Override
    public void onIntentResult(int requestCode,
                               Intent intent, int state, Bundle extrasIn) {
        // Results of other requests are ignored; the id is cleared before handling so saved state
        // does not replay it.
        if (requestCode != startRequestId) {
            return;
        }

        startRequestId = 0;
        handleStartupResult();
    }

    @Override
    public void onFirstAction(int requestCode, Bundle extras) {
        if (requestCode == 1) {
            // The retry starts from the credential check again, so an incomplete AuthInfo now
            // leads to the auth screen.
            loginWithStoredCredentials();
        }
    }

    @Override
    public void onSecondAction(int requestCode, Bundle extras) {
        if (requestCode == 1) {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful auth continues to city detection with the link data; cancelling auth closes
        // the splash.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                final Intent intent = new Intent(SplashActivity.this, DetectCityActivity.class);
                intent.putExtra("external_city", externalCity);
                intent.putExtra("is_deep_links", isDeepLink);
                intent.putExtra("deep_links_parameters", deepLinkParameters);

                startActivityForResult(intent, 2);
                overridePendingTransition(0, 0);
            }
            else {
                finish();
            }
        }
        else if (requestCode == 1) {
            finish();
        }
        else if (requestCode == 2) {
            finish();
        }
        else if (requestCode == 3) {
            finish();
        }

        else if (requestCode == 4) {
            // After the explanation screen, permissions are requested on API 23 and later. The
            // answer arrives in onRequestPermissionsResult, which continues with login.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String[] permissions = {
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.WAKE_LOCK
                };

                // This 1 is the permission request code checked in onRequestPermissionsResult, not
                // an activity request code.
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        1);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RutaxiOnlineApplication.getInstance().applyLocale(this);
        setContentView(R.layout.activity_splash);

        // Restores the flags and link data. A startup request that finished while the activity was
        // gone is handled here, because its id is no longer pending.
        if (savedInstanceState != null) {
            showProgressBar = savedInstanceState.getBoolean("show_progress_bar");
            externalCity = savedInstanceState.getString("external_city");
            isDeepLink = savedInstanceState.getBoolean("is_deep_links");
            deepLinkParameters = savedInstanceState.getParcelable("deep_links_parameters");

            startRequestId = savedInstanceState.getInt(
                    "START_GET_DATA_REQUEST_ID", 0);

            if (startRequestId != 0 &&
                    !getServiceHelper().hasPendingRequest(startRequestId)) {

                startRequestId = 0;
                handleStartupResult();
            }
        }

        if (showProgressBar) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        // Links are parsed only on first creation; after recreation the values come from saved
        // state.
        if (savedInstanceState == null) {
            if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {

                Uri data = getIntent().getData();
                if (data != null && data.isHierarchical()) {

                    String uriScheme = data.getScheme();
                    if (uriScheme.equals("rto")) {
                        String ob1 = null,     h1 = null,    h2 = null,  e1 = null;
                        String ob2 = null,     city = null;
                        String title1 = null,  title2 = null;
                        String com = null, src = null;

                        Set<String> names = data.getQueryParameterNames();

                        // Any order already in the session is reset as soon as an "rto" link
                        // arrives, before its parameters are read.
                        Session session = RutaxiOnlineApplication.getInstance().getSession();
                        session.resetOrder();

                        // Unknown parameter names are skipped and absent ones stay null. "city" is
                        // kept apart in externalCity instead of going into DeepLinksParameters.
                        for (String name : names) {
                            switch (name) {
                                case "ob1":    ob1 = data.getQueryParameter(name);               break;
                                case "h1" :    h1 = data.getQueryParameter(name);                break;
                                case "title1": title1 = data.getQueryParameter(name);            break;

                                case "e1":     e1 = data.getQueryParameter(name);                break;

                                case "ob2":    ob2 = data.getQueryParameter(name);               break;
                                case "h2" :    h2 = data.getQueryParameter(name);                break;
                                case "title2": title2 = data.getQueryParameter(name);            break;

                                case "city" :  city = data.getQueryParameter(name);              break;
                                case "com":    com= data.getQueryParameter(name);                break;
                                case "src":    src= data.getQueryParameter(name);                break;
                            }
                        }

                        deepLinkParameters = new DeepLinksParameters(
                                ob1, title1, h1, e1,
                                ob2, title2, h2,
                                com, src);

                        isDeepLink = true;
                        externalCity = city;
                    }
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs only on first creation, so a rotation does not restart login or the explanation.
        if (savedInstanceState == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                boolean needShowExplain = preferences.getBoolean(
                        "is_need_show_permissions_explanation_v0", true);

                // The flag is committed synchronously before the explanation opens, so later
                // launches go straight to login.
                if (needShowExplain) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("is_need_show_permissions_explanation_v0", false);
                    editor.commit();
                }

                if (needShowExplain) {
                    final Intent intent = new Intent(SplashActivity.this,
                            ExplainPermissionsActivity.class);

                    startActivityForResult(intent, 4);
                }
                else
                    loginWithStoredCredentials();
            }
            else
                loginWithStoredCredentials();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Login continues whatever the grant results are, and for any request code.
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                boolean success = true;

                for (int isGranted : grantResults) {
                    success = success && (isGranted == PackageManager.PERMISSION_GRANTED);
                }
            }
        }

        loginWithStoredCredentials();
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads back.
        outState.putInt("START_GET_DATA_REQUEST_ID", startRequestId);
        outState.putBoolean("show_progress_bar", showProgressBar);
        outState.putString("external_city", externalCity);
        outState.putBoolean("is_deep_links", isDeepLink);
        outState.putParcelable("deep_links_parameters", deepLinkParameters);
    }
}
