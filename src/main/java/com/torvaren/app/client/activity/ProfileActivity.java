/*
 * Builds the profile screen. It shows the account phone, a logoff button, a language spinner,
 * prefer-foreigner and city-autodetection checkboxes, and buttons that open the corporate balance
 * and permission-explanation screens. Each control writes its change straight to the
 * RutaxiOnlineApplication instance. Logoff goes through a ConfirmDialog created with command 1;
 * the confirmation arrives in onFirstAction, which clears the account and returns RESULT_OK.
 * Picking another language saves it, marks the locale as changed and restarts this activity. The
 * new instance then sees the changed flag and tells the service helper a refresh is required.
 */
package com.torvaren.app.client.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.torvaren.app.client.analytics.EventLogger;
import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;
import com.torvaren.app.client.application.RutaxiOnlineApplication;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.data.other.Session;
import com.torvaren.app.client.dialog.ConfirmDialog;
import com.torvaren.app.client.listener.OnBundleActionListener;
import com.torvaren.rto.R;

public class ProfileActivity extends FragmentActivity implements OnBundleActionListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RutaxiOnlineApplication.getInstance().applyLocale(this);
        setContentView(R.layout.activity_profile);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_activity_profile);
        }

        final AuthInfo account = RutaxiOnlineApplication.getInstance().getAuthInfo();
        // The phone is shown only for an account that exists and is not incomplete. Otherwise the
        // text view keeps whatever the layout gives it.
        if (account != null && !account.isIncomplete()) {
            final String phoneCode = account.getCode();
            final String phone = account.getLogin();
            // The Jetax flavor prefixes the account code to the login; every other flavor shows
            // the login alone. Example: code "420" and login "123456789" give "420123456789" for
            // Jetax and "123456789" otherwise.
            final String completeNumber = AppConfig.flavor == AppBrand.Flavor.Jetax ? phoneCode + phone : AppConfig.flavor == AppBrand.Flavor.Rutaxi ? phone : phone;
            final TextView textPhone = (TextView)findViewById(R.id.text_phone);
            textPhone.setText(completeNumber);
        }

        final View clearButton = findViewById(R.id.button_logoff);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Command 1 set here is the value onFirstAction checks before logging off.
                final ConfirmDialog dialog = ConfirmDialog.newInstance(1,
                        getString(R.string.yes_no_dialog_title_05),
                        getString(R.string.yes_no_dialog_text_08),
                        null);
                dialog.show(getSupportFragmentManager(), "yes_no_call_operator");
            }
        });

        // Index 0 is the default-language entry in both flavors, but the other three languages
        // come in a different order per flavor. The selection mapping below and the reverse
        // mapping in onItemSelected must follow this array exactly.
        String[] languages = null;
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            languages = new String[]{ getString(R.string.layout_activity_profile_text_04), getString(R.string.language_title_ru), getString(R.string.language_title_en), getString(R.string.language_title_cs) };
        }
        else if (AppConfig.flavor == AppBrand.Flavor.Jetax) {
            languages = new String[]{ getString(R.string.layout_activity_profile_text_04), getString(R.string.language_title_cs), getString(R.string.language_title_en), getString(R.string.language_title_ru) };
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languages);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner spinner = (Spinner)findViewById(R.id.spinner_language);
        spinner.setAdapter(adapter);
        final String language = RutaxiOnlineApplication.getInstance().getLocaleString();
        int selection = 0;
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            // Maps the saved locale string to a spinner index. Example: for Rutaxi, "en" gives 2;
            // for Jetax, "cs" gives 1. An empty or unknown value gives 0.
            selection = TextUtils.isEmpty(language) ? 0 : "ru".equals(language) ? 1 : "en".equals(language) ? 2 : "cs".equals(language) ? 3 : 0;
        }
        else if (AppConfig.flavor == AppBrand.Flavor.Jetax) {
            selection = TextUtils.isEmpty(language) ? 0 : "ru".equals(language) ? 3 : "en".equals(language) ? 2 : "cs".equals(language) ? 1 : 0;
        }
        spinner.setSelection(selection);
        // The tag holds the position that is currently applied. The listener compares against it,
        // so the selection callback Android fires when the spinner is first laid out does not
        // restart the activity in a loop.
        spinner.setTag(selection);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if ((int)parent.getTag() != position) {
                    parent.setTag(position);
                    // Position 0 saves "default". The per-flavor chains below are the exact
                    // inverse of the selection mapping above, e.g. Jetax position 3 saves "ru".
                    String language = position == 0 ? "default" : null;
                    if (position != 0) {
                        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
                            language = position == 1 ? "ru" : position == 2 ? "en" : position == 3 ? "cs" : "default";
                        }
                        else if (AppConfig.flavor == AppBrand.Flavor.Jetax) {
                            language = position == 3 ? "ru" : position == 2 ? "en" : position == 1 ? "cs" : "default";
                        }
                    }

                    // The new locale is saved and flagged as changed before the restart. The next
                    // onCreate reads that flag through isLocaleChanged.
                    RutaxiOnlineApplication.getInstance().saveLocale(language);
                    RutaxiOnlineApplication.getInstance().markLocaleChanged();
                    // Restart the activity
                    final Intent anotherActivity = new Intent(ProfileActivity.this, ProfileActivity.class);
                    // The new instance answers the main screen in this one's place (a log-off).
                    anotherActivity.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    // Finishing and starting a fresh instance makes onCreate run applyLocale
                    // again, so every string on the screen is loaded in the chosen language.
                    finish();
                    startActivity(anotherActivity);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // True after a language change made through the spinner. It marks the service helper as
        // needing a refresh.
        if (RutaxiOnlineApplication.getInstance().isLocaleChanged()) {
            RutaxiOnlineApplication.getInstance().getRequestDispatcher().setRefreshRequired(true);
        }

        final String currentLanguage = RutaxiOnlineApplication.getInstance().getLanguage();
        if (currentLanguage != null) {
            currentLanguage.equals("ru");
        }

        final boolean isPreferForeigner = RutaxiOnlineApplication.getInstance().isPreferForeigner();
        ((CheckBox)findViewById(R.id.checkBox_prefer_foreigner)).setChecked(isPreferForeigner);
        ((CheckBox)findViewById(R.id.checkBox_prefer_foreigner)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The choice is stored in the application and also copied to the foreigner flag of
                // the session when one exists.
                RutaxiOnlineApplication.getInstance().setPreferForeigner(b);
                final Session session = RutaxiOnlineApplication.getInstance().getSession();
                if (session != null) {
                    session.setForeigner(b);
                }
            }
        });

        final View balanceButton = findViewById(R.id.corp_balance);
        balanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(ProfileActivity.this, CorpBalanceActivity.class);
                startActivity(startIntent);
            }
        });

        final View permExplButton = findViewById(R.id.panel_perm_expl);
        permExplButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent startIntent = new Intent(ProfileActivity.this, ExplainPermissionsActivity.class);
                startActivity(startIntent);
            }
        });

        View autodetectionPanel = findViewById(R.id.panel_autodetect);
        // The autodetection panel is visible only in the Rutaxi flavor. The checkbox below is
        // wired for every flavor.
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            autodetectionPanel.setVisibility(View.VISIBLE);
        }
        else {
            autodetectionPanel.setVisibility(View.GONE);
        }

        final boolean isCityAuto = RutaxiOnlineApplication.getInstance().isCityAutodetection();
        final CheckBox panelAutoDetect = (CheckBox)findViewById(R.id.checkBox_city_autodetection);
        panelAutoDetect.setChecked(isCityAuto);
        panelAutoDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RutaxiOnlineApplication.getInstance().setCityAutodetection(isChecked);
            }
        });

        // The open event is logged only when the screen is not recreated from saved state. A
        // language restart starts a new instance without saved state, so it logs again.
        if (savedInstanceState == null) {
            FlurryAgent.logEvent("Open_ProfileActivity");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFirstAction(int command, Bundle args) {
        // Only command 1, the logoff confirmation, does anything; other commands are ignored.
        if (command == 1) {
            EventLogger.logEvent("ProfileActivity_Logoff");
            RutaxiOnlineApplication.getInstance().clearAccount();
            final Intent intent = new Intent();
            // RESULT_OK tells the caller that the account was cleared and the profile closed.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onSecondAction(int command, Bundle args) {}
}
