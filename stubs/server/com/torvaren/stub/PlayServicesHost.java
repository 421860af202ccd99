/*
 * The device's part of Play services under Robolectric, which has none: this shadow answers the
 * availability check as a phone with Play services does, so that the app starts its push
 * registration. robolectric.properties installs it (with Play services' package instrumented).
 */
package com.torvaren.stub;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GoogleApiAvailability.class)
public class PlayServicesHost {

    private static GoogleApiAvailability instance;

    /** The library's own initialiser wants classes that this build does not have. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized GoogleApiAvailability getInstance() {
        if (instance == null)
            instance = Shadow.newInstanceOf(GoogleApiAvailability.class);
        return instance;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
