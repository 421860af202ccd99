/*
 * Stand-in for Braze's (Appboy's) FCM helper, which is not served. Braze, a marketing push
 * service, is not rebuilt: this only tells its messages apart, as the helper does, by the "_ab"
 * flag in their data, and hands them to no one.
 */
package com.appboy;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

public class AppboyFirebaseMessagingService {

    /** True when the message is Braze's (and so is Braze's to show). */
    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
        return "true".equals(remoteMessage.getData().get("_ab"));
    }
}
