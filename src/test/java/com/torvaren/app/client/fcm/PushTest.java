/*
 * Checks push handling on both paths: the token kept in default shared preferences under
 * gcm_token, and the two message services that post notifications. posted() reads every
 * notification the shadow NotificationManager holds. opens() recovers the intent saved in a
 * notification's content PendingIntent, so a test can check where a tap leads and which extras it
 * carries. The token test logs in through the shared server fixture. The message tests build their
 * service with Robolectric and call its callback directly.
 */
package com.torvaren.app.client.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.torvaren.app.client.activity.SplashActivity;
import com.torvaren.app.client.data.other.AddressItem;
import com.torvaren.app.client.data.other.AuthInfo;
import com.torvaren.app.client.service.MyGcmListenerService;
import com.torvaren.app.client.servicehelper.ServerTestBase;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push: the token registered at start, and FCM and GCM messages shown as notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends ServerTestBase {

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Intent opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void theTokenRegisteredAtStartGoesWithAnOrderAndANewOneReplacesIt() {
        AuthInfo auth = logIn();
        // logIn itself does not write this key, so the token is already stored by the time the
        // test reads it.
        String token = PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", null);
        assertNotNull(token);
        app.getSession().setAddressAt(0, new AddressItem(1, "101", "Tverskaya street", "7", null));
        run(dispatcher.requestOrder(city().getUrl(), auth.getCode(), auth.getLogin(), auth.getPassword(), app.getSession(), null, false));
        // The server keeps each order's fields, and the guid field of the first order must equal
        // the stored token.
        assertEquals(token, server.ordersOf(auth.getLogin()).get(0).get("guid"));

        // onNewToken overwrites the same preferences key, so reading gcm_token afterwards gives
        // only the new value.
        Robolectric.buildService(MyFcmService.class).create().get().onNewToken("new-token");
        assertEquals("new-token", PreferenceManager.getDefaultSharedPreferences(app).getString("gcm_token", null));
    }

    @Test
    public void anFcmMessageIsShownAndOpensTheApp() {
        MyFcmService service = Robolectric.buildService(MyFcmService.class).create().get();
        // The text comes from the data entry named message, and the notification's intent opens
        // SplashActivity with that text as an extra.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("message", "Your car is here").build());
        Notification shown = posted().get(0);
        assertEquals("Your car is here", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), opens(shown).getComponent().getClassName());
        assertEquals("Your car is here", opens(shown).getStringExtra("message"));

        // Braze's own messages and messages without data post nothing here.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("_ab", "true").addData("message", "Sale").build());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").build());
        assertEquals(1, posted().size());
        assertEquals("Your car is here", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aGcmMessageIsShownWithAllItsFields() {
        MyGcmListenerService service = Robolectric.buildService(MyGcmListenerService.class).create().get();
        Bundle data = new Bundle();
        data.putString("order_id", "1001");
        // No text: the notification shows the app's name with an empty text.
        service.onMessageReceived("sender", data);
        Notification shown = posted().get(0);
        assertEquals("", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The data fields travel on the launch intent as string extras, here order_id.
        assertEquals("1001", opens(shown).getStringExtra("order_id"));
    }
}
