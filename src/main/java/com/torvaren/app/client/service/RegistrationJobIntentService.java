/*
 * Fetches a GCM registration token in the background and stores it in the default shared
 * preferences under "gcm_token". startRegistration queues this work.
 */
package com.torvaren.app.client.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.google.android.gms.iid.InstanceID;

public class RegistrationJobIntentService extends JobIntentService {

    public static void startRegistration(Context context, Intent intent)
    {
        // JobIntentService needs one fixed job id per service class. 1000 must stay distinct from
        // the 1001 used by WorkJobIntentService.
        int jobId = 1000;
        enqueueWork(context, RegistrationJobIntentService.class, jobId, intent );
    }

    @Override
    protected void onHandleWork(Intent intent) {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);

        try
        {
            String senderId = "YOUR_GCM_SENDER_ID";
            String scope = "GCM";
            InstanceID instanceID = InstanceID.getInstance(this);
            // On a failure, which is printed, the stored "gcm_token" keeps its previous value; the
            // next start asks again.
            String token = instanceID.getToken(senderId, scope);
            // commit writes synchronously, which is acceptable here because onHandleWork already
            // runs off the main thread.
            shared.edit().putString("gcm_token", token).commit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
