/*
 * Registers a user. The user can ask for a password by SMS or by call for the entered login, then
 * verify the login and password; on success the account is stored and RESULT_OK is returned. Each
 * button starts a service request, keeps its id in one of three fields and shows a progress dialog
 * under the tag "progress_dialog". onIntentResult matches the finished id, sets it to zero and
 * calls the handler for that request. The handler closes the progress dialog and reads is_ok and
 * error from a bundle held by the application. The ids are saved across recreation; a saved
 * request that is no longer running is handled in onCreate.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.analytics.EventLogger;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends BaseActivity {
    /**
     * Id of the pending SMS-password request, or 0 when none. This and the two ids below are
     * checked in onIntentResult and in onCreate, and written to the saved-state bundle.
     */
    private int remindPasswordRequestId;
    private int listenPasswordRequestId;
    private int testPasswordRequestId;

    private ProgressDialog progressDialog;
    private EditText loginEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RutaxiOnlineApplication.getInstance().applyLocale(this);
        setContentView(R.layout.activity_registration_rutaxi);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_registration);
        }

        final FragmentManager fm = getSupportFragmentManager();
        progressDialog = (ProgressDialog)fm.findFragmentByTag("progress_dialog");

        loginEdit = (EditText)findViewById(R.id.edit_login);
        passwordEdit = (EditText)findViewById(R.id.edit_password);
        final Button getPasswordButton = (Button)findViewById(R.id.button_get_password);
        final Button listenPasswordButton = (Button)findViewById(R.id.button_listen_password);
        final Button activationButton = (Button)findViewById(R.id.button_activation);

        // Prefills the login only on first creation. The intent's "login" extra wins; otherwise
        // the stored account's login is used. Nothing is set when both are empty.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            String login = null;
            if (intent != null) {
                login = intent.getStringExtra("login");
            }
            final AuthInfo credentials = RutaxiOnlineApplication.getInstance().getAuthInfo();

            if (TextUtils.isEmpty(login) && credentials != null) {
                login = credentials.getLogin();
            }

            if (!TextUtils.isEmpty(login)) {
                loginEdit.setText(login);
            }
        }

        getPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String login = loginEdit.getText().toString().trim();
                // The login is trimmed, so a value of only spaces counts as empty and shows an
                // error dialog instead of sending a request.
                if (!TextUtils.isEmpty(login)) {
                    // Both password-delivery requests pass a null domain; only the activation
                    // request passes a non-null value.
                    final String domain = null;
                    remindPasswordRequestId = getServiceHelper().requestPasswordBySms(domain, login);

                    // Show progress dialog
                    progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_07));
                    // The dialog is kept in progressDialog so the result handler can dismiss it.
                    ProgressDialog.showDialog(RegistrationActivity.this, progressDialog, "progress_dialog");

                    FlurryAgent.logEvent("Send_PasswordRequestBySms");
                    EventLogger.logEvent("Send_PasswordRequestBySms");
                }
                else {
                    MessageDialog.newInstance(getString(R.string.message_dialog_title_01),
                            getString(R.string.message_dialog_text_04)).show(getSupportFragmentManager(), "error_dialog_fragment");
                }
            }
        });

        listenPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String login = loginEdit.getText().toString().trim();
                if (!TextUtils.isEmpty(login)) {
                    final String domain = null;
                    // The call request reuses the same progress tag and text as the SMS request,
                    // so only one progress dialog is shown at a time.
                    listenPasswordRequestId = getServiceHelper().requestPasswordByCall(domain, login);
                    // Show progress dialog
                    progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_07));
                    ProgressDialog.showDialog(RegistrationActivity.this, progressDialog, "progress_dialog");

                    FlurryAgent.logEvent("Send_PasswordRequestByCall");
                    EventLogger.logEvent("Send_PasswordRequestByCall");
                }
                else {
                    MessageDialog.newInstance(getString(R.string.message_dialog_title_01),
                                    getString(R.string.message_dialog_text_04)).show(getSupportFragmentManager(), "error_dialog_fragment");
                }
            }
        });

        activationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String login = loginEdit.getText().toString().trim();
                final String password = passwordEdit.getText().toString().trim();
                // Activation needs both fields non-empty after trimming. Otherwise a different
                // message is shown and no request is sent.
                if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                    final String domain = "https://service.example/";
                    testPasswordRequestId = getServiceHelper().testPassword(domain, login, password);
                    // Show progress dialog
                    progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_08));
                    ProgressDialog.showDialog(RegistrationActivity.this, progressDialog, "progress_dialog");

                    FlurryAgent.logEvent("Send_RegistrationTestPassword");
                    EventLogger.logEvent("Send_RegistrationTestPassword");
                }
                else {
                    MessageDialog.newInstance(getString(R.string.message_dialog_title_01),
                            getString(R.string.message_dialog_text_01)).show(getSupportFragmentManager(), "error_dialog_fragment");
                }
            }
        });

        // The ids are restored after the listeners are attached and before the checks below, so
        // those checks see the values from before recreation.
        if (savedInstanceState != null) {
            remindPasswordRequestId = savedInstanceState.getInt("REMIND_PASSWORD_REQUEST_ID", 0);
            listenPasswordRequestId = savedInstanceState.getInt("LISTEN_PASSWORD_REQUEST_ID", 0);
            testPasswordRequestId = savedInstanceState.getInt("TEST_PASSWORD_REQUEST_ID", 0);
        }

        // If a saved request finished while no activity was listening, its result is handled now
        // from the stored arguments rather than lost. The id is set to zero first so the result
        // cannot be handled a second time.
        if (remindPasswordRequestId != 0 && !getServiceHelper().hasPendingRequest(remindPasswordRequestId)) {
            remindPasswordRequestId = 0;
            onPasswordSmsResult();
        }

        if (listenPasswordRequestId != 0 && !getServiceHelper().hasPendingRequest(listenPasswordRequestId)) {
            listenPasswordRequestId = 0;
            onPasswordCallResult();
        }

        if (testPasswordRequestId != 0 && !getServiceHelper().hasPendingRequest(testPasswordRequestId)) {
            testPasswordRequestId = 0;
            onRegistrationResult();
        }

        // The open events are logged only when the screen is not recreated from saved state.
        if (savedInstanceState == null) {
            FlurryAgent.logEvent("Open_RegistrationActivity");
            EventLogger.logEvent("Open_RegistrationActivity");
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("REMIND_PASSWORD_REQUEST_ID", remindPasswordRequestId);
        savedInstanceState.putInt("LISTEN_PASSWORD_REQUEST_ID", listenPasswordRequestId);
        savedInstanceState.putInt("TEST_PASSWORD_REQUEST_ID", testPasswordRequestId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onPasswordSmsResult() {
        // The progress is dismissed first, so it closes even when no result bundle is stored.
        ProgressDialog.dismissDialog(progressDialog);
        final Bundle args = RutaxiOnlineApplication.getInstance().getSmsResult();
        if (args != null) {
            // A missing is_ok counts as failure. On success the "error" text is shown as a long
            // toast; on failure it is shown in an error dialog.
            boolean isOk = args.getBoolean("is_ok", false);
            String error = args.getString("error");
            if (isOk) {
                FlurryAgent.logEvent("Result_PasswordRequestBySms_Ok");
                EventLogger.logEvent("Result_PasswordRequestBySms_Ok");
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            else {
                FlurryAgent.logEvent("Result_PasswordRequestBySms_Fail");
                EventLogger.logEvent("Result_PasswordRequestBySms_Fail");
                final FragmentManager fm = getSupportFragmentManager();
                MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error).show(fm, "error_dialog_fragment");
            }
        }
    }

    private void onPasswordCallResult() {
        ProgressDialog.dismissDialog(progressDialog);
        // This handler reads its result from getListenPasswordResult, not from getSmsResult as the
        // SMS handler does.
        final Bundle args = RutaxiOnlineApplication.getInstance().getListenPasswordResult();
        if (args != null) {
            boolean isOk = args.getBoolean("is_ok", false);
            String error = args.getString("error");
            if (isOk) {
                FlurryAgent.logEvent("Result_PasswordRequestByCall_Ok");
                EventLogger.logEvent("Result_PasswordRequestByCall_Ok");
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            else {
                FlurryAgent.logEvent("Result_PasswordRequestByCall_Fail");
                EventLogger.logEvent("Result_PasswordRequestByCall_Fail");
                final FragmentManager fm = getSupportFragmentManager();
                // Unlike the SMS handler, the failure dialog here uses the "message_dialog" tag.
                MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error).show(fm, "message_dialog");
            }
        }
    }

    private void onRegistrationResult() {
        ProgressDialog.dismissDialog(progressDialog);
        // The activation result is read from getTestPasswordResult.
        final Bundle args = RutaxiOnlineApplication.getInstance().getTestPasswordResult();
        if (args != null) {
            boolean isOk = args.getBoolean("is_ok", false);
            String error = args.getString("error");
            if (isOk) {
                // The account is built from the current field text, not from the values sent with
                // the request.
                final String login = loginEdit.getText().toString().trim();
                final String password = passwordEdit.getText().toString().trim();

                Map<String, String> articleParams = new HashMap<String, String>();
                articleParams.put("user", login);
                FlurryAgent.logEvent("User_Registration", articleParams);
                EventLogger.logEvent("User_Registration");

                Map<String, Object> articateDataMap = new HashMap<String, Object>();
                articateDataMap.put("user", login);
                // The registration event is also sent through AppsFlyer with the trimmed login as
                // "user".
                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "User_Registration", articateDataMap);

                FlurryAgent.logEvent("Result_RegistrationTestPassword_Ok");
                EventLogger.logEvent("Result_RegistrationTestPassword_Ok");
                RutaxiOnlineApplication.getInstance().trackEvent("registration");
                // The account is saved and the screen closes with RESULT_OK only when both fields
                // are non-empty. Otherwise only the events and trackEvent run, and the screen
                // stays open.
                if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                    RutaxiOnlineApplication.getInstance().saveAuthInfo(null, login, password);
                    final Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
            else {
                FlurryAgent.logEvent("Result_RegistrationTestPassword_Fail");
                EventLogger.logEvent("Result_RegistrationTestPassword_Fail");
                final FragmentManager fm = getSupportFragmentManager();
                MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error).show(fm, "message_dialog");
            }
        }
    }

    @Override
    public void onIntentResult(final int requestCode, final Intent data, final int resultCode, final Bundle resultData) {
        // The ids are tested in a fixed order. The matched one is set to zero before its handler
        // runs, so a later recreation does not handle the same result again.
        if (requestCode == remindPasswordRequestId) {
            remindPasswordRequestId = 0;
            onPasswordSmsResult();
        }
        else if (requestCode == listenPasswordRequestId) {
            listenPasswordRequestId = 0;
            onPasswordCallResult();
        }
        else if (requestCode == testPasswordRequestId) {
            testPasswordRequestId = 0;
            onRegistrationResult();
        }
    }
}
