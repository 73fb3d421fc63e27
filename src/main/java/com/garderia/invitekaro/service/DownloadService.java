/*
 * Keeps the app in the foreground while assets download by posting an ongoing notification when
 * the service is started. onCreate caches the resources that onStartCommand reads for the
 * notification text, so this relies on the Service lifecycle running onCreate before any start.
 * Binding returns a binder that adds no methods.
 */
package com.garderia.invitekaro.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.garderia.invitekaro.R;

public class DownloadService extends Service {
    private Resources resources;
    private NotificationManager notificationManager ;
    private NotificationCompat.Builder notificationBuilder;
    private DownloadBinder binder = new DownloadBinder();

    @SuppressLint("ObsoleteSdkInt")
    @RequiresApi(Build.VERSION_CODES.O)
    private String createChannel(NotificationManager notificationManager){
        String channelId = "my_service_channelid";
        String channelName = "My Foreground Service";
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_NONE);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String channelId = "";

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. On older versions no channel is created and the
        // builder receives the initial channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createChannel(notificationManager);
        }

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        notificationBuilder
            .setOngoing(true)
            .setSmallIcon(R.mipmap.app_icon)
            .setPriority(Notification.PRIORITY_LOW)
            .setContentTitle(resources.getString(R.string.app_name))
            .setContentText(resources.getString(R.string.downloading_assets))
            .setCategory("progress");

        // Promotes the service to the foreground under notification id 2. START_NOT_STICKY means
        // the system does not recreate it after killing it unless it is started again.
        startForeground(2, notificationBuilder.build());

        return START_NOT_STICKY;

    }

    public class DownloadBinder extends Binder {
    }
}
