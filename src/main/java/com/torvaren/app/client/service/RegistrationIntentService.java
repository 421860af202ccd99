package com.torvaren.app.client.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

/**
 * Runs its work on the IntentService worker thread, one intent at a time, and keeps the latest
 * token under "gcm_token" in the default shared preferences.
 */
public class RegistrationIntentService extends IntentService {

    public RegistrationIntentService() {
        super("RegIntentService");
    }

    public RegistrationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // On a failure, which is printed, the stored "gcm_token" stays whatever it was before, or
        // absent if no token was ever stored.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            // commit() writes synchronously, which is acceptable here because this runs off the
            // main thread.
            sharedPreferences.edit().putString("gcm_token", token).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
