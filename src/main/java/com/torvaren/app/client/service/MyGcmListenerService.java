/*
 * Turns each incoming GCM push message into a system notification that opens SplashActivity.
 * onMessageReceived skips a null bundle and hands the rest to showNotification. That method takes
 * the "message" string from the bundle, copies all push data into the launch intent, and posts the
 * notification under a fixed id. On Android 8 and later it first makes sure a notification channel
 * exists.
 */
package com.torvaren.app.client.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.torvaren.app.client.activity.SplashActivity;
import com.torvaren.rto.R;

public class MyGcmListenerService extends GcmListenerService {
    private void showNotification(Bundle data) {
        // A missing message becomes empty, so the content text and the big text style never get
        // null.
        String message = data.getString("message");

        if (message == null) {
            message = "";
        }

        String notificationTitle = getString(R.string.app_name);

        Intent mainActivityIntent = new Intent(this, SplashActivity.class);
        mainActivityIntent.setAction(Intent.ACTION_MAIN);
        mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Every key of the push bundle goes along as an extra, so the launched activity receives
        // the same data the server sent.
        mainActivityIntent.putExtras(data);

        // With request code 0 and FLAG_UPDATE_CURRENT, every push reuses one PendingIntent and
        // overwrites its extras, so the intent always carries the newest push's data.
        int requestID = 0;

        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID,
                mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(largeIcon)
                .setContentTitle(notificationTitle)
                .setContentText(message).setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(0xFF0099CC);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel is looked up first and created only when missing, so repeated pushes
            // reuse it. Its id must stay fixed, or a new channel is created under the new id.
            String channelId = "Rutaxi_client_channel_01";
            NotificationManager notificationManager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null)
            {
                channel = new NotificationChannel(
                        channelId,
                        "Cabline clientr channel",
                        NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(channel);
            }

            builder.setChannelId(channelId);
        }


        NotificationManager manager =  (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 means each new push replaces the notification already shown instead of
        // adding another one.
        int notificationID = 0;
        manager.notify(notificationID, builder.build());

    }

    /**
     * Lollipop and later get the transparent launcher icon as the small icon; older versions get
     * the full launcher icon.
     */
    private int getNotificationIcon() {
        int resource;
        try {

            boolean canClearNotify = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            if (canClearNotify)
                resource = R.drawable.ic_launcher_transparent;
            else
                resource = R.drawable.ic_launcher;
        } catch (Exception e) {
            resource = R.drawable.ic_launcher_transparent;
        }
        return resource;
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {

        if (data == null) {
            return;
        }
        showNotification(data);
    }
}
