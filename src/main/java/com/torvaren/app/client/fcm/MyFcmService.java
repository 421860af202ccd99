/*
 * Handles Firebase Cloud Messaging callbacks: messages that the Braze helper claims are left to
 * it, and other data messages are shown as a system notification that opens SplashActivity. The
 * text comes from the "message" key of the data payload and is also passed to the splash screen as
 * a "message" extra. New registration tokens are written to the default shared preferences under
 * "gcm_token". Each notification uses id 0 and pending-intent request code 0, so a new push
 * replaces the one already shown.
 */
package com.torvaren.app.client.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.appboy.AppboyFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torvaren.app.client.activity.SplashActivity;
import com.torvaren.rto.R;

import java.util.Map;

public class MyFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if the message if from Braze.
        if (AppboyFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) {
            Log.d("RTO_3", "Braze push notification: " + remoteMessage.getData());
            return;
        } else if (remoteMessage.getData().size() > 0) {
            Map<String, String> dataMessage = remoteMessage.getData();
            if (dataMessage != null) {
                String body = dataMessage.get("message");
                showNotification(body);
            }
        }
        remoteMessage.getNotification();
    }

    @Override
    public void onNewToken(String token) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // commit writes synchronously; a failure is swallowed, so the token is simply not
            // stored.
            sharedPreferences.edit().putString("gcm_token", token).commit();
        } catch (Exception e) {
        }
    }

    private void showNotification(String message) {
        // A data message without a "message" key still shows a notification, with an empty body.
        if (message == null) message = "";
        String header = getString(R.string.app_name);
        Intent intent1 = new Intent(this, SplashActivity.class);
        intent1.setAction(Intent.ACTION_MAIN);
        intent1.addCategory(Intent.CATEGORY_LAUNCHER);
        Bundle bundle1 = new Bundle();
        bundle1.putString("message", message);
        intent1.putExtras(bundle1);

        // FLAG_UPDATE_CURRENT with request code 0 reuses a single pending intent and replaces its
        // extras, so tapping any shown notification delivers the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(logo)
                .setContentTitle((CharSequence) header)
                .setContentText((CharSequence) message)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(contentIntent);


        // Big-text style lets a long message expand beyond the one-line content text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setColor(0xFF0099CC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; its importance is set at creation and is not
            // changed by later calls.
            if (mNotificationManager.getNotificationChannel("Rutaxi_channel_1") == null) {
                String channelId = "Rutaxi_channel_1";
                String channelName = "Cabline push";
                mNotificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName,
                        NotificationManager.IMPORTANCE_HIGH));
            }

            notification.setPriority(Notification.PRIORITY_MAX);
            notification.setChannelId("Rutaxi_channel_1");
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one instead of stacking.
        mNotificationManager.notify(0, notification.build());
    }


    /**
     * From Lollipop on, the transparent launcher icon is used as the small icon; older versions
     * fall back to the full launcher icon.
     */
    private int getNotificationIcon() {
        int iconRes = R.drawable.ic_launcher_transparent;
        try {
            boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
            if (!useWhiteIcon) iconRes = R.drawable.ic_launcher;
        } catch (Exception e) {
        }
        return iconRes;
    }
}
