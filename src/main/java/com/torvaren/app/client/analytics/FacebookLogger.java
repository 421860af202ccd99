package com.torvaren.app.client.analytics;

import android.content.Context;

import com.facebook.a.g;
import com.facebook.h;
import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;

public class FacebookLogger {
    private g sdk = null;

    /**
     * Any exception during SDK setup is printed and swallowed, leaving sdk null, so logEvent
     * quietly does nothing afterwards.
     */
    public FacebookLogger(Context context)
    {
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            try {
                h.a("YOUR_FACEBOOK_APP_ID");
                h.a(context);
                h.a();
                sdk = g.a(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The null check covers the case where setup failed or the flavor was not Rutaxi.
     */
    public void logEvent (String eventName)
    {
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi && sdk != null)
            sdk.a(eventName);
    }
}
