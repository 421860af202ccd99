/*
 * Forwards analytics events to the Amplitude SDK singleton, with or without a JSON object of
 * properties, only when the build flavor is Rutaxi. In every other flavor both methods drop the
 * event silently.
 */
package com.torvaren.app.client.analytics;

import com.torvaren.app.client.application.AppBrand;
import com.torvaren.app.client.application.AppConfig;

import org.json.JSONObject;

public class EventLogger {

    public static void logEvent(String event) {
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            com.amplitude.api.Amplitude.getInstance().logEvent(event);
        }
    }

    public static void logEventWithParams(String event, JSONObject data) {
        if (AppConfig.flavor == AppBrand.Flavor.Rutaxi) {
            com.amplitude.api.Amplitude.getInstance().logEvent(event, data);
        }
    }
}
