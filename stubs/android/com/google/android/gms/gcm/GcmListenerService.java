/*
 * Stand-in for Play services' GcmListenerService (play-services-gcm is not served): the service
 * that GCM hands a downstream message to. The host's part, delivering the message, is done by
 * whoever calls onMessageReceived (here the start command's push step).
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /** A message from the sender "from" with its data fields. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
