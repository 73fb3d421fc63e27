/*
 * Sends contacts for queued InviteEvents to a remote API, one event per pass on a worker thread.
 * enqueue adds an event under a lock and posts processQueue. A pass saves the reminder locally,
 * turns the event into contacts JSON and hands the HTTP call to the main thread, where
 * ReminderSyncCallback gets the result. The user and token from onStartCommand must already be
 * set, because the posted request reads them.
 */
package com.garderia.invitekaro.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.InviteEvent;
import com.google.firebase.auth.FirebaseUser;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Retrofit;

public class ReminderService extends Service {

    private HandlerThread thread;
    private volatile Handler workerHandler;
    private volatile Handler mainHandler;
    private volatile Looper looper;
    private ReminderBinder binder = new ReminderBinder();
    /**
     * Guards queue, which enqueue touches on its caller's thread and processQueue on the worker
     * thread.
     */
    private final Object lock = new Object();
    ReminderListener listener;
    LinkedList<InviteEvent> queue = new LinkedList<>();
    MintApiService api;
    String userToken;
    int startId, batchSize;
    FirebaseUser user;

    private Runnable processQueue = () -> {
        try {
            InviteEvent event;
            synchronized (lock) { event = queue.poll(); }
            if(event != null) {
                DatabaseHelper.getInstance(ReminderService.this).saveReminder(event, batchSize);
                JSONArray contacts = event.toContactsJson();
                // the request is enqueued from the main thread
                mainHandler.post(() -> {
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), contacts.toString());
                    api.updateUserContacts(userToken, user.u1(), body)
                        .enqueue(new ReminderSyncCallback(ReminderService.this, event, body, contacts));
                });
            }else{
                // A pass that finds the queue empty stops the service. stopSelf with the stored
                // startId only stops it if no newer start has arrived since.
                stopSelf(startId);
            }
        } catch (JSONException e) {
            // The event was already polled and saved, so it is not sent or retried after this
            // exception.
            Log.e("RSLog", "onStartCommand ==> JSONException caught : " +  e.getMessage());
        }
    };

    public void enqueue(final InviteEvent event) {
        synchronized (lock)  { queue.offer(event); }
        // One pass is posted per event, so each pass normally handles one event.
        workerHandler.post(processQueue);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl("https://api.cards.example/mint/v1/");
        api = builder.build().create(MintApiService.class);
        // Made in onCreate on the main thread, so the request lambdas posted to it run there.
        mainHandler  = new Handler();
        thread = new HandlerThread("ReminderServiceThread");
        thread.start();
        looper = thread.getLooper();
        workerHandler = new Handler(looper);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        user = intent.getParcelableExtra("fbu");
        userToken = intent.getStringExtra("ut");
        this.startId = startId;
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the worker looper drops any passes still waiting in its queue.
        thread.quit();
        super.onDestroy();
    }

    /**
     * {@link ReminderService} implementation of {@link IBinder} interface
     */
    public class ReminderBinder extends Binder {
        public ReminderService getService() { return ReminderService.this; }
    }

    public interface ReminderListener{

        void onReminderSent(InviteEvent event, int unsyncedItems);
        void onReminderFailed(InviteEvent event, String message, int unsyncedItems);

    }

}
