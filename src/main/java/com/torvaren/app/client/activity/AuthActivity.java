/*
 * Login screen that checks a phone number and password with the server and stores them when they
 * are accepted. The login button sends a password-test request through the dispatcher, keeps its
 * id in requestId and shows a progress dialog. When onIntentResult matches that id,
 * handleTestResult reads the outcome the application stored: on success it saves the credentials
 * and finishes with RESULT_OK, and on failure it shows the server's error text. The registration
 * link starts RegistrationActivity for a result, and a RESULT_OK from it also finishes this screen
 * with RESULT_OK. requestId is kept across recreation so that a test which finished in the
 * meantime is still handled.
 */
package com.torvaren.app.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.analytics.EventLogger;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.base.BaseActivity;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.dialog.MessageDialog;
import com.torvaren.app.client.dialog.ProgressDialog;
import com.torvaren.rto.R;

public class AuthActivity extends BaseActivity
{
    /**
     * Id of the pending password test, 0 when none; compared in onIntentResult and saved in
     * onSaveInstanceState.
     */
    private int requestId = 0;

    /**
     * Created lazily by showProgress, or recovered by tag in onCreate after recreation.
     */
    private ProgressDialog progressDialog;

    private Button loginButton;
    private EditText phoneField;
    private EditText passwordField;

    TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged(Editable s)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            String login = phoneField.getEditableText().toString();
            String password = passwordField.getEditableText().toString();

            // Both fields must be non-empty; unlike the click handler, this check does not trim,
            // so spaces count as text here.
            if ((TextUtils.isEmpty(login) == false) && (TextUtils.isEmpty(password) == false))
            {
                loginButton.setEnabled(true);
            }
            else
            {
                loginButton.setEnabled(false);
            }
        }
    };

    /**
     * Hides the progress dialog first, then reads the Bundle the application stored for the test.
     * A missing "is_ok" counts as failure, and the "error" string is then used as the dialog text.
     * On success the credentials are re-read from the fields and trimmed rather than taken from
     * the response, then saved with a null first argument.
     */
    private void handleTestResult()
    {
        hideProgress();

        Bundle output = RutaxiOnlineApplication.getInstance().getTestPasswordResult();

        // With no stored output, the only visible effect is that the progress dialog is hidden.
        if (output != null)
        {
            boolean result = output.getBoolean("is_ok", false);

            String error = null;

            if (result == false)
            {
                error = output.getString("error");
            }

            if (result == true)
            {
                String login = phoneField.getText().toString().trim();
                String password = passwordField.getText().toString().trim();

                FlurryAgent.logEvent("Result_AuthTestPassword_Ok");
                EventLogger.logEvent("Result_AuthTestPassword_Ok");

                // If either field was cleared while the request ran, success is logged but nothing
                // is saved and the screen stays open.
                if ((TextUtils.isEmpty(login) == false) && (TextUtils.isEmpty(password) == false))
                {
                    RutaxiOnlineApplication.getInstance().saveAuthInfo(null, login, password);

                    setResult(Activity.RESULT_OK,  new Intent());
                    finish();
                }
            }
            else
            {
                FlurryAgent.logEvent("Result_AuthTestPassword_Fail");
                EventLogger.logEvent("Result_AuthTestPassword_Fail");

                MessageDialog.newInstance(getString(R.string.message_dialog_title_01), error).show(getSupportFragmentManager(), "message_dialog");
            }
        }
    }

    /**
     * Reuses an existing dialog instance and shows it under the same "progress_dialog" tag that
     * onCreate looks up.
     */
    private void showProgress()
    {
        if (progressDialog == null)
        {
            progressDialog = ProgressDialog.newInstance(getString(R.string.progress_dialog_text_02));
        }

        progressDialog.show(getSupportFragmentManager(), "progress_dialog");
    }

    private void hideProgress()
    {
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onIntentResult(int requestId, Intent input, int result, Bundle output)
    {
        if (requestId == this.requestId)
        {
            this.requestId = 0;

            handleTestResult();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 belongs to the registration screen started below; results with other
        // codes are ignored.
        if (requestCode == 0)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                setResult(Activity.RESULT_OK,  new Intent());
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RutaxiOnlineApplication.getInstance().applyLocale(this);

        setContentView(R.layout.activity_auth_rutaxi);

        Intent intent = getIntent();

        if (intent != null)
        {
            intent.getExtras();
        }

        loginButton = (Button) findViewById(R.id.button_auth);

        phoneField = (EditText) findViewById(R.id.edit_phone);
        passwordField = (EditText) findViewById(R.id.edit_password);

        progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_dialog");

        // The fields are prefilled from stored credentials only on first creation, not after
        // recreation.
        if (savedInstanceState == null)
        {
            AuthInfo authInfo = RutaxiOnlineApplication.getInstance().getAuthInfo();

            if (authInfo != null)
            {
                String login = authInfo.getLogin();
                if (TextUtils.isEmpty(login) == false)
                {
                    phoneField.setText(login);
                }

                String password = authInfo.getPassword();
                if (TextUtils.isEmpty(password) == false)
                {
                    passwordField.setText(password);
                }
            }
        }

        loginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Input is trimmed, so fields that contain only spaces get the error dialog
                // instead of a request.
                String login = phoneField.getEditableText().toString().trim();
                String password = passwordField.getEditableText().toString().trim();

                if ((TextUtils.isEmpty(login) == false) && (TextUtils.isEmpty(password) == false))
                {
                    // Replaces any earlier id, so only the latest test's result reaches
                    // handleTestResult.
                    requestId = getServiceHelper().testPassword("https://city.service.example/", login, password);

                    showProgress();

                    FlurryAgent.logEvent("Send_AuthTestPassword");
                    EventLogger.logEvent("Send_AuthTestPassword");
                }
                else
                {
                    MessageDialog.newInstance(
                        getString(R.string.message_dialog_title_01),
                        getString(R.string.message_dialog_text_01)).show(getSupportFragmentManager(), "error_dialog_fragment");
                }
            }
        });

        findViewById(R.id.text_registration).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Passes the trimmed phone text on to registration, even when it is empty.
                String login = phoneField.getEditableText().toString().trim();

                Intent regIntent = new Intent(AuthActivity.this, RegistrationActivity.class);

                regIntent.putExtra("login", login);

                // Request code 0 is what onActivityResult checks for.
                AuthActivity.this.startActivityForResult(regIntent, 0);
            }
        });

        if (savedInstanceState != null)
        {
            requestId = savedInstanceState.getInt("TEST_PASSWORD_REQUEST_ID", 0);
        }

        // A restored test that is no longer pending is handled here, because its completion will
        // not be matched in onIntentResult.
        if (requestId != 0)
        {
            if (getServiceHelper().hasPendingRequest(requestId) == false)
            {
                requestId = 0;

                handleTestResult();
            }
        }

        // The open event is logged once per launch, not on recreation.
        if (savedInstanceState == null)
        {
            FlurryAgent.logEvent("Open_AuthActivity");
            EventLogger.logEvent("Open_AuthActivity");
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("TEST_PASSWORD_REQUEST_ID", requestId);
    }
}
