package com.garderia.invitekaro.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.MainActivity2;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * MessagingService
 *
 * FCM Notification listener
 * */
public class MessagingService extends com.google.firebase.messaging.FirebaseMessagingService  {

    /**
     * Create and show a custom notification containing the received FCM required data.
     *
     * @param payloadTitle FCM notification title
     * @param payloadBody FCM notification body
     * @param data FCM data payload
     */
    private void sendNotification(String payloadTitle, String payloadBody, Map<String, String> data) {

        Intent intent = new Intent(this, MainActivity2.class);
        // CLEAR_TOP brings an existing MainActivity2 to the front instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //data payload
        if (data.size() > 0)
        {
            // Only the mintUid value from the data payload is passed to the activity; other keys
            // are logged and then dropped.
            String mintUid = data.get("mintUid");

            if(mintUid != null) {
                Bundle extras = new Bundle();
                extras.putString("mintUid", mintUid);
                intent.putExtras(extras);
            }

            Log.e("MSLog","Message data payload: " + data);
        }

        // Request code 0 with UPDATE_CURRENT means each new notification replaces the extras of the
        // earlier pending intent, and ONE_SHOT means it can be fired only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        //get assets to create a notification
        Resources appResources = getResources();
        final int icon = R.mipmap.app_icon;
        String channelId = getString(R.string.default_notification_channel_id);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BitmapFactory.decodeResource(appResources,icon);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder
            .setContentTitle(payloadTitle)
            .setSmallIcon(icon)
            .setLargeIcon(largeIcon)
            .setColor(appResources.getColor(R.color.golden_yellow))
            .setContentText(payloadBody)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            // The fixed id 0 makes each new message replace the one shown before it.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String from = remoteMessage.n1();

        Log.d("MSLog", "From: " + from);

        //data payload
        Map<String, String> data = remoteMessage.getData();

        //notification payload
        RemoteMessage.Notification notificationPayload = remoteMessage.getNotification();

        // Data-only messages are not shown as notifications.
        if (notificationPayload != null) {

            String title  = notificationPayload.c();
            String body = notificationPayload.a();

            Log.e("MSLog","Message Notification Title : " + title );

            Log.e("MSLog","Message Notification Body : " + body );

            //set notification with title, body, payloadData
            sendNotification(title, body, data);

        }
    }

    @Override
    public void t(String refreshedToken) {
        super.t(refreshedToken);

    }
}
