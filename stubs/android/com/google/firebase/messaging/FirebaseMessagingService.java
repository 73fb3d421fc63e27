// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. Nothing pushes here: a message
// arrives when the service is started with an Intent whose extras hold it (see RemoteMessage); an
// Intent with ACTION_NEW_TOKEN and a "token" extra hands a new token to t(String) (= onNewToken).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                t(intent.getStringExtra("token"));
            } else if (intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** onNewToken: nothing to register the token with here. */
    public void t(String token) {
    }
}
