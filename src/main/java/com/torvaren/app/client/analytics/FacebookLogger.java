/*
 * Sets up the Facebook SDK and an app events logger when the flavor is Rutaxi, then forwards named
 * events to that logger. Construct it once with a Context before logging through it.
 */
package com.torvaren.app.client.analytics;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;
import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;

public class FacebookLogger {
    /**
     * Stays null when the flavor is not Rutaxi or when setup throws; logEvent then does nothing.
     */
    private AppEventsLogger sdk = null;

    public FacebookLogger(Context context)
    {
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            try {
                FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
                FacebookSdk.sdkInitialize(context);
                FacebookSdk.fullyInitialize();
                sdk = AppEventsLogger.newLogger(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logEvent (String eventName)
    {
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi && sdk != null)
            sdk.logEvent(eventName);
    }
}
