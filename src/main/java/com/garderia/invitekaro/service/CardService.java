/*
 * Queues card uploads from start intents and runs them one at a time on a worker thread, as a
 * foreground service. onStartCommand adds each card to one of two sets of parallel queues:
 * favourites with tags, cart and delete flags, or purchases with tags and update flags. It starts
 * an UploadTask only when that queue was empty. Each task uploads the card's local media, rewrites
 * the JSON fields to server links and posts the card JSON. For purchases it also counts down the
 * head invoice and sends it after its last card, crediting cashback to the wallet for CASH
 * invoices. Queue polls, listener callbacks and the choice of the next task or stopSelf are all
 * posted to the main thread.
 */
package com.garderia.invitekaro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.appevents.AppEventsLogger;
import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.WalletManager;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.Invoice;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Started for work through onStartCommand and bound through LocalBinder, so a client in the same
 * process can register an UploadListener and read the queues.
 */
public class CardService extends Service {
    private static final String TAG = "CSLog";
    /**
     * Base URL for every Retrofit instance built in this class; each request builds a fresh
     * Retrofit and MintApiService.
     */
    private static final String API_HOST = "https://api.cardservice.example/mint/v1/";

    /**
     * Gives the external cache directory for media copies and the temp file that uploadJson writes
     * the card JSON into.
     */
    private FileStorage fileManager;

    /**
     * Created in onCreate with no looper argument, so it posts to the main thread, the thread that
     * runs the service's lifecycle methods; every queue poll and listener callback goes through
     * it.
     */
    private Handler mainHandler;

    /**
     * Head of favouriteQueue lines up with the heads of tagsQueue, cartFlags and deleteFlags:
     * onStartCommand adds one entry to each per card, and every poll site polls all four together.
     */
    private LinkedList<JSONObject> favouriteQueue;
    private LinkedList<String[]> tagsQueue;
    /**
     * Head of cardQueue lines up with the heads of cjTagsQueue and updateFlags in the same way;
     * the head stays queued while its task runs and is polled only when the task finishes.
     */
    private LinkedList<JSONObject> cardQueue;
    private LinkedList<String[]> cjTagsQueue;

    private LinkedList<Boolean> cartFlags;
    private LinkedList<Boolean> deleteFlags;
    private LinkedList<Boolean> updateFlags;

    /**
     * The head is the invoice whose cards are being uploaded; its numCards is counted down per
     * successful card, and it is polled after the invoice upload is tried.
     */
    private LinkedList<Invoice> invoiceQueue;

    /**
     * Overwritten by every start intent; chained tasks take uploadToken from this field, so they
     * use the latest token, but they copy user and isNew from the task that chains them.
     */
    private boolean isNew;
    private String uploadToken;
    private FirebaseUser user;

    /**
     * Callbacks run on the main thread after the finished card has been polled; the lists passed
     * are the service's live queues, not snapshots.
     */
    public interface UploadListener {
        /**
         * Every call in this class passes true as success; poppedCard and poppedTags are the heads
         * just removed.
         */
        public void onSuccess(boolean success, LinkedList<JSONObject> cardQueue, LinkedList<String[]> tagsQueue,
                              LinkedList<Boolean> cartFlags, LinkedList<Boolean> deleteFlags,
                              JSONObject poppedCard, String[] poppedTags, boolean isFav, boolean mintCart,
                              boolean isDelete, boolean update);

        /**
         * errorMessage is text from a string resource, chosen by the kind of failure: server
         * response, JSON or client error, or connection error.
         */
        public void onError(String errorMessage, LinkedList<JSONObject> cardQueue,
                            JSONObject poppedCard, String[] poppedTags, boolean isFav, boolean mintCart,
                            boolean isDelete, boolean update);
    }

    /**
     * Returns the running instance, so a bound client calls registerListener on it directly.
     */
    public class LocalBinder extends Binder {
        public CardService getService() {
            return CardService.this;
        }
    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Work reaches this handler only as posted Runnables, which the Handler runs without
         * calling handleMessage, so this method only logs.
         */
        @Override
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage called!!!");
        }
    }

    /**
     * One card's work, run on the worker thread; every flag is fixed at construction from the
     * queue heads, so a task never looks at flags added later.
     */
    class UploadTask implements Runnable {
        private String[] tags;
        private JSONObject card;
        private boolean isNew;
        private FirebaseUser user;
        private String uploadToken;
        private boolean isFavourite;
        private boolean inCart;
        private boolean isRemoval;
        private boolean isUpdate;

        UploadTask(FirebaseUser user, boolean isNew,
                   JSONObject card, String uploadToken, String[] tags,
                   boolean isFav, boolean inCart, boolean removal, boolean isUpdate) {
            this.user = user;
            this.tags = tags;
            this.isNew = isNew;
            this.card = card;
            this.uploadToken = uploadToken;
            this.isFavourite = isFav;
            this.inCart = inCart;
            this.isRemoval = removal;
            this.isUpdate = isUpdate;
        }

        @Override
        public void run() {
            // Removals only act for favourites; a removal task with isFavourite false does no
            // network work and goes straight to chaining.
            Log.e(TAG, "CardRunnable run called!!!");
            if(!isRemoval)
                uploadCard();
            else {
                if(isFavourite) {
                    removeFavourite();
                }
            }

            // Posted after the task's own poll, which uploadCard and removeFavourite post earlier,
            // so the main-thread FIFO order makes peek() here return the next card, not the one
            // just done.
            mainHandler.post(() -> {
                if(isFavourite) {
                    // A null flag head counts as false; the update flag is always false for
                    // favourite tasks.
                    if(favouriteQueue.size()>0) {
                        serviceHandler.post(CardService.this.new UploadTask(user, isNew,
                                favouriteQueue.peek(), CardService.this.uploadToken,
                                tagsQueue.peek(), isFavourite,
                                cartFlags.peek()==null?false:cartFlags.peek(),
                                deleteFlags.peek()==null?false:deleteFlags.peek(), false));
                    }
                    else {
                        Log.e(TAG, "CardRunnable calling stopSelf : " + startId);
                        // If purchases are still queued, their own chain will stop the service
                        // when it runs dry. Example: favourites empty with two cards in cardQueue
                        // means the service keeps running.
                        if(cardQueue !=null && cardQueue.size()>0) {
                            return;
                        }
                        // startId holds the id from the latest onStartCommand, since both run on
                        // the main thread, so stopSelf(int) stops the service unless a newer start
                        // arrives first.
                        stopForeground(true);
                        stopSelf(startId);
                    }
                }
                else {
                    // Purchase tasks always pass false for the cart and delete flags; only the
                    // update flag comes from its queue.
                    if(cardQueue.size()>0) {
                        serviceHandler.post(CardService.this.new UploadTask(user, isNew,
                                cardQueue.peek(), CardService.this.uploadToken,
                                cjTagsQueue.peek(), isFavourite,
                                false, false,
                                updateFlags.peek()==null?false:updateFlags.peek()));
                    }
                    else {
                        Log.e(TAG, "CardRunnable calling stopSelf : " + startId);
                        if(favouriteQueue !=null && favouriteQueue.size()>0) {
                            return;
                        }
                        stopForeground(true);
                        stopSelf(startId);
                    }
                }
            });
        }

        /**
         * Copies the uploaded local file into the external cache as server uid plus extension,
         * e.g. uid "abc" and "jpg" gives "abc.jpg"; an IOException here is dropped and does not
         * change the upload's result.
         */
        private void saveMediaCopy(File srcFile, String fName, String ext) {
            String dstFileName = fName + "." + ext;
            try {
                AppUtils.copyFile(srcFile, new File(fileManager.getExternalCacheDir(), dstFileName));
            } catch (IOException ex) {
            }
        }

        /**
         * Sends the three user values as JSON to createUser with the upload token and returns true
         * only for a 2xx response; JSON and IO failures are logged and return false.
         */
        private boolean createNewUser(FirebaseUser user, String token) {
            try {
                JSONObject userJson = new JSONObject();
                userJson.put("userId", user.u1());
                userJson.put("firstName", user.m1());
                userJson.put("email", user.n1());

                // Uses the older OkHttp create(MediaType, String) overload, which encodes the
                // string as the body.
                RequestBody userBody =  RequestBody.create(MediaType.get("application/json"), userJson.toString());

                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.baseUrl(API_HOST);
                retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());

                Retrofit retrofit = retrofitBuilder.build();

                MintApiService mintApiService = retrofit.create(MintApiService.class);

                Call<ResponseBody> userCall = mintApiService.createUser(token, userBody);

                Response<ResponseBody> userResponse = userCall.execute();

                // body().string() reads and closes the response body, so it is read only once
                // here.
                if(userResponse.isSuccessful()) {
                    Log.e(TAG, "Invoice Response : " + userResponse.body().string());
                    return true;
                }
                else {
                    Log.e(TAG, "invoice upload failed : " + userResponse.errorBody().string());
                }
            } catch (JSONException ex) {
                Log.e(TAG, "createNewUserRetro ==> JSONException caught msg : " + ex.getMessage());
            } catch (IOException ex) {
                Log.e(TAG, "createNewUserRetro ==> IOException caught msg : " + ex.getMessage());
            }
            return false;
        }

        /**
         * Credits the invoice's cashback through WalletManager's callbacks: the connection leads
         * to loadCustomer, a found customer leads to createTransaction, and a credit reply sets
         * status 1. Failures on the handled request types set status 2, and both end states
         * unregister the listener. Math.round is cast to int, so 12.5 credits 13 and 12.4 credits
         * 12.
         */
        private void addCashBackToWallet(DatabaseHelper db, String invoiceId, Invoice invoice) {
            double cashback = invoice.getCashback();
            Log.e("CSVLog", "addCashBackToWallet ==> cashback : " + cashback);
            if(cashback>0) {
                WalletManager walletManager = WalletManager.getInstance();
                WalletManager.ResponseListener respListener = new WalletManager.ResponseListener() {
                    @Override
                    public void onConnectionChanged(boolean success, boolean isRegistered) {
                        // A failed connection does nothing further and leaves the listener
                        // registered; for a registered connection, loadCustomer is posted to the
                        // worker thread and skipped if serviceHandler is null.
                        if(success) {
                            if(isRegistered) {
                                if(serviceHandler!=null) {
                                    serviceHandler.post( () -> walletManager.loadCustomer(CardService.this, user.u1(), false, true));
                                }
                            }
                            else
                                walletManager.loadCustomer(CardService.this, user.u1(), false, true);
                        }
                    }

                    @Override
                    public void onException(int reqType, String reqId, Exception ex, String userId) {
                        // Only these three request types mark the invoice and unregister;
                        // exceptions on other types are ignored.
                        if(reqType==19 || reqType==29 || reqType==37) {
                            Log.e("CSVLog", "onException ==> requestType : " + reqType + " message : " + userId);
                            invoice.setStatus(2);
                            db.updateInvoiceStatus(invoiceId, invoice);
                            walletManager.removeResponseListener(this);
                        }
                    }

                    @Override
                    public void onResult(int reqType, String reqId, int responseCode, String response) {
                        Log.e("CSVLog", "onResult ==> requestType : " + reqType + " response : " + response);
                        switch (reqType) {
                            // wallet creation
                            case 19:
                                // A non-empty reply is used as the customer id for the credit; an
                                // empty or null reply means no customer, so one is created and the
                                // flow goes on in the branch for type 37.
                                if (response != null && !response.isEmpty())
                                    walletManager.createTransaction(response, (int) Math.round(invoice.getCashback()), "credit", true);
                                else {
                                    walletManager.createCustomer(user.u1(), user.m1(), true);
                                }
                                break;
                            // wallet balance update
                            case 29:
                                try {
                                    // Only a "credit" transaction_type marks the invoice; any
                                    // other type, or a JSONException, leaves the listener
                                    // registered with the status unchanged.
                                    JSONObject balanceJson = new JSONObject(response);
                                    String action = balanceJson.getString("transaction_type");
                                    if(action.equalsIgnoreCase("credit")) {
                                        invoice.setStatus(1);
                                        db.updateInvoiceStatus(invoiceId, invoice);
                                        walletManager.removeResponseListener(this);
                                    }
                                } catch (JSONException e) {
                                    Log.e("VCSLog", "JSONException caught on UPDATE_WALLET_BALANCE response : " + e.getMessage());
                                }
                                break;
                            // customer creation
                            case 37:
                                try {
                                    JSONObject cidJson = new JSONObject(response);
                                    String customerId = cidJson.getString("id");
                                    String userId = cidJson.getString("user_id");
                                    // The customer id is stored only when the returned user_id
                                    // matches the current user, but the credit transaction is
                                    // created either way.
                                    if(userId.equals(user.u1())) {
                                        db.setVCustId(userId, customerId);
                                    }
                                    walletManager.createTransaction(customerId, (int) Math.round(invoice.getCashback()), "credit", true);
                                } catch (JSONException e) {
                                    Log.e("CSVLog", "JSONException caught on CREATE_CUSTOMER response : " + e.getMessage());
                                }
                                break;
                        }
                    }

                    @Override
                    public void onError(int reqType, String reqId, int responseCode, String errorMessage) {
                        Log.e("CSVLog", "onError ==> requestType : " + reqType + " errorMessage : " + errorMessage);
                        switch (reqType) {
                            // An error on type 19 falls back to creating a customer, as an empty
                            // result does in onResult.
                            case 19:
                                    walletManager.createCustomer(user.u1(), user.m1(), true);
                                break;
                            case 29:
                                invoice.setStatus(2);
                                db.updateInvoiceStatus(invoiceId, invoice);
                                walletManager.removeResponseListener(this);
                                break;
                            case 37:
                                invoice.setStatus(2);
                                db.updateInvoiceStatus(invoiceId, invoice);
                                walletManager.removeResponseListener(this);
                                Log.e("VCSLog", "CREATE_CUSTOMER onError response : " + errorMessage);
                                break;
                        }
                    }
                };

                // Registered before connect or loadCustomer is called, so the callbacks those
                // calls start reach this listener.
                walletManager.addResponseListener(respListener);
                if(!walletManager.isConnected())
                    walletManager.connect();
                else
                    walletManager.loadCustomer(CardService.this, user.u1(), false, true);
            }
            else {
                // With zero or negative cashback there is nothing to credit, so the invoice gets
                // status 1 at once with no wallet calls.
                invoice.setStatus(1);
                db.updateInvoiceStatus(invoiceId, invoice);
            }
        }

        /**
         * Uploads the media first, so the JSON sent later holds server links instead of local
         * paths. It then records the purchase locally, uploads the card JSON, and on success
         * updates the invoice. Every outcome posts a poll of the queue heads, so a failed card is
         * dropped rather than retried.
         */
        private void uploadCard() {
            DatabaseHelper db = DatabaseHelper.getInstance(CardService.this);
            try {
                // The queued object wraps the real card under "card"; if "card", "cip" or "csec"
                // is missing, a JSONException ends the upload with the generic client error.
                JSONObject cardJson = card.getJSONObject("card");
                // -1 when absent; only a positive localId is later marked synced.
                long localId = card.optLong("localId", -1);
                Log.e(TAG, "uploading preview");
                // The preview and every section image and video are copied into the cache after
                // upload; background audio is uploaded but not copied.
                uploadMediaField(cardJson, "cip", true);
                if(cardJson.has("bgAudio")) {
                    Log.e(TAG, "Card Contains Audio!!!");
                    uploadMediaField(cardJson.getJSONObject("bgAudio"), "url", false);
                }

                // Each "mid" entry may hold an image and a video; each field is replaced in place
                // by its server link when its value is an existing local file.
                JSONArray csecArray = cardJson.getJSONArray("csec");
                int csecCount = csecArray.length();
                for(int i=0; i<csecCount; i++) {
                    JSONObject csecJson = csecArray.getJSONObject(i);
                    if (csecJson.has("mid")) {
                        JSONArray midArray = csecJson.getJSONArray("mid");
                        int midCount = midArray.length();
                        for (int j = 0; j < midCount; j++) {
                            JSONObject midJson = midArray.getJSONObject(j);
                            if (midJson.has("imurl")) {
                                Log.e(TAG, "uploading image");
                                uploadMediaField(midJson, "imurl", true);
                            }
                            if(midJson.has("vurl")) {
                                Log.e(TAG, "uploading video");
                                uploadMediaField(midJson, "vurl", true);
                            }
                        }
                    }
                }

                // Favourites are never recorded as local purchases, so localId is -1 and
                // markPurchaseSynced is skipped.
                if(isFavourite)
                    localId = -1;
                else {
                    try {
                        // The invoice is only peeked; it stays at the head until its last card is
                        // done.
                        Invoice invoice = invoiceQueue.peek();
                        if(invoice!=null) {
                            // An invoice with no positive local id is saved before the purchase
                            // row is added with the invoice's local id.
                            if(invoice.getLocalId()<=0) {
                                db.saveInvoice(invoice);
                            }
                            // A card that already has localId keeps it and no new purchase row is
                            // added.
                            localId = card.has("localId")?
                                    card.getLong("localId"):db.addPurchase(card, invoice.getLocalId());
                        } else
                            Log.e(TAG, "Invoice is null!!!");
                    } catch (JSONException e) {
                        Log.e(TAG, "upload ==> JSONException caught while trying to add purchase in database : "
                                + e.getMessage());
                    }
                }

                // cardJson was edited in place by uploadMediaField; storing it back under "card"
                // leaves the wrapper holding the same, updated object.
                card.put("card", cardJson);

                //uploading card (cardJSON)
                Response<ResponseBody> cardJsonUploadResponse = uploadJson(card, tags, uploadToken, isFavourite, inCart, isUpdate);

                if(cardJsonUploadResponse.isSuccessful()) {
                    String strResponse = cardJsonUploadResponse.body().string();
                    Log.e(TAG, "Successful responseString : " + strResponse);
                    // The server returns "card" and "forms" as strings holding JSON; parsing them
                    // here sends a malformed reply down the JSONException path even though the
                    // upload itself succeeded.
                    JSONObject resCardJSON = new JSONObject(strResponse);
                    // This local card shadows the field, so this.card is used below for the queued
                    // object.
                    JSONObject card = new JSONObject(resCardJSON.getString("card"));
                    JSONObject forms = new JSONObject(resCardJSON.getString("forms"));
                    resCardJSON.put("card", card);
                    resCardJSON.put("forms", forms);
                    if(!isFavourite) {
                        // The server purchase id is written into the queued card object, so the
                        // synced row and the invoice both carry it.
                        String mintPid = resCardJSON.getString("mintPid");
                        this.card.put("mintPid", mintPid);

                        if(localId>0) {
                            db.markPurchaseSynced(localId, this.card);
                        }

                        Invoice invoice = invoiceQueue.peek();
                        if(invoice!=null) {
                            invoice.addCard(this.card);
                            // Example: an intent with 3 cards sets numCards to 3; after the third
                            // successful card it reaches 0 and the invoice is uploaded. A card
                            // whose upload fails never counts it down.
                            invoice.numCards--;
                            if (invoice.numCards <= 0) {
                                Response<ResponseBody> invoiceResponse = uploadInvoice(invoice, uploadToken);
                                if (invoiceResponse.isSuccessful()) {
                                    String invRespStr = invoiceResponse.body().string();
                                    JSONObject invoiceJson = new JSONObject(invRespStr);
                                    String mintIid = invoiceJson.getString("mintIid");
                                    Log.e(TAG, "upload ==> " + invoice.toString());
                                    // CASH invoices go through the wallet credit, which sets their
                                    // status itself; other types have their status saved at once
                                    // under the server invoice id.
                                    if (invoice.getType().equalsIgnoreCase("CASH"))
                                        addCashBackToWallet(db, mintIid, invoice);
                                    else
                                        db.updateInvoiceStatus(mintIid, invoice);

                                    Log.e(TAG, "Invoice Response : " + invRespStr);
                                } else {
                                    Log.e(TAG, "invoice upload failed : " + invoiceResponse.errorBody().string());
                                }
                                // Polled whether or not the invoice upload succeeded; it is posted
                                // before the card poll below, so the main thread removes the
                                // invoice first.
                                mainHandler.post(() -> invoiceQueue.poll());
                            }
                        }
                    }
                    Log.e(TAG, "json upload successful : ");
                    mainHandler.post(() -> {
                            if (isFavourite) {
                                // The heads of all four favourite queues are polled together,
                                // keeping them aligned for the next task's peek().
                                JSONObject card1 = favouriteQueue.poll();
                                String[] tags1 = tagsQueue.poll();
                                cartFlags.poll();
                                deleteFlags.poll();
                                if(listener!=null)
                                    listener.onSuccess(true, favouriteQueue, tagsQueue, cartFlags, deleteFlags, card1, tags1, isFavourite, inCart, isRemoval, isUpdate);
                            }
                            else {
                                // The purchase heads are polled as a group; the listener still
                                // receives the favourite flag queues as its cart and delete lists.
                                JSONObject card1 = cardQueue.poll();
                                String[] tags1 = cjTagsQueue.poll();
                                updateFlags.poll();
                                if (listener != null)
                                    listener.onSuccess(true, cardQueue, cjTagsQueue, cartFlags, deleteFlags, card1, tags1, isFavourite, inCart, isRemoval, isUpdate);
                            }
                        }
                    );

                }
                else {
                    // Failure still polls the heads, so run() moves on to the next card instead of
                    // retrying this one.
                    mainHandler.post(() -> {
                        if (isFavourite) {
                            cartFlags.poll();
                            deleteFlags.poll();
                            if (listener != null)
                                listener.onError(getResources().getString(R.string.server_error), favouriteQueue, favouriteQueue.poll(),
                                        tagsQueue.poll(), isFavourite, inCart, isRemoval, isUpdate);
                        } else {
                            updateFlags.poll();
                            if (listener != null)
                                listener.onError(getResources().getString(R.string.server_error), cardQueue, cardQueue.poll(),
                                        cjTagsQueue.poll(), isFavourite, inCart, isRemoval, isUpdate);
                        }
                    });
                    // Runs on the worker thread after the poll is posted; errorBody().string()
                    // consumes the error body.
                    Log.e(TAG, "json upload failed : " + cardJsonUploadResponse.errorBody().string());
                }

            } catch (JSONException ex) {
                // JSON problems in the card or in the server reply map to the generic client error
                // message.
                Log.e(TAG, "JSONException caught : " + ex.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFavourite) {
                            cartFlags.poll();
                            deleteFlags.poll();
                            if(listener!=null)
                                listener.onError(getResources().getString(R.string.generic_client_error), favouriteQueue, favouriteQueue.poll(),
                                        tagsQueue.poll(), isFavourite, inCart, isRemoval, isUpdate);
                        }
                        else {
                            updateFlags.poll();
                            if(listener!=null)
                                listener.onError(getResources().getString(R.string.generic_client_error), cardQueue, cardQueue.poll(),
                                        cjTagsQueue.poll(), isFavourite, inCart, isRemoval, isUpdate);
                        }
                    }
                });
            } catch (IOException ex) {
                // IO failures in any media, card or invoice request map to the connection error
                // message, and the head is still dropped.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFavourite) {
                            cartFlags.poll();
                            deleteFlags.poll();
                            if(listener!=null)
                                listener.onError(getResources().getString(R.string.generic_connection_error), favouriteQueue,
                                        favouriteQueue.poll(), tagsQueue.poll(), isFavourite, inCart, isRemoval, isUpdate);
                        }
                        else {
                            updateFlags.poll();
                            if(listener!=null)
                                listener.onError(getResources().getString(R.string.generic_connection_error), cardQueue,
                                        cardQueue.poll(), cjTagsQueue.poll(), isFavourite, inCart, isRemoval, isUpdate);
                        }
                    }
                });
                Log.e(TAG, "IOException Caught : " + ex.getMessage());
            }
        }

        /**
         * Replaces a field that holds a local file path with the server link built from the
         * returned mintUid and the MIME type; a value that is not an existing file is left as it
         * is. It returns true only after a successful upload, and no caller here reads the result.
         */
        private boolean uploadMediaField(JSONObject csecJson, String fName, boolean copy) throws JSONException, IOException {
            String medUrl = csecJson.getString(fName);
            if(medUrl!=null) {
                File myFile = new File(medUrl);
                if(myFile.exists()) {
                    String mimeType = AppUtils.getMimeType(myFile);
                    Log.e(TAG, "uploadAndUpdateMedia ==> medUrl : " + medUrl + " mimeType : " + mimeType);
                    Response<ResponseBody> mediaResponse = uploadMedia(myFile, mimeType);
                    if(mediaResponse.isSuccessful()) {
                        String resJsonString = mediaResponse.body().string();
                        Log.e(TAG, "resJsonString : " + resJsonString);
                        JSONObject responseJSON = new JSONObject(resJsonString);
                        String mintUid = responseJSON.getString("mintUid");
                        // Index 0 is the link stored in the JSON and index 1 is the file extension
                        // used for the cache copy.
                        String[] linkAndExt = AppUtils.buildMediaUrl(mintUid, mimeType);
                        csecJson.put(fName, linkAndExt[0]);
                        if (copy)
                            saveMediaCopy(myFile, mintUid, linkAndExt[1]);
                        return true;
                    } else {
                        Log.e(TAG, "uploadAndUpdateMedia ==> media upload failed : " + mediaResponse.errorBody().string());
                    }
                }
            }
            else {
                Log.e(TAG, "uploadAndUpdateMedia ==> url is null!!!");
            }
            return false;
        }

        /**
         * Sends invoice.toJson() to createInvoice with the token; the caller checks the response
         * and reads mintIid from its body.
         */
        private Response<ResponseBody> uploadInvoice(Invoice invoice, String token) throws JSONException, IOException {
            JSONObject invoiceObj = invoice.toJson();

            RequestBody invoiceBody =  RequestBody.create(MediaType.get("application/json"), invoiceObj.toString());

            Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
            retrofitBuilder.baseUrl(API_HOST);
            retrofitBuilder.client(httpClient);
            retrofitBuilder.addConverterFactory(ScalarsConverterFactory.create());

            Retrofit retrofit = retrofitBuilder.build();

            MintApiService mintApiService = retrofit.create(MintApiService.class);

            Call<ResponseBody> invoiceCall = mintApiService.createInvoice(token, invoiceBody);

            return invoiceCall.execute();
        }

        /**
         * Sends the file as a multipart part named "object" under its own file name. If the first
         * execute throws an IOException, it retries exactly once, and an IOException from the
         * retry reaches the caller.
         */
        private Response<ResponseBody> uploadMedia(File myFile, String mimeType) throws IOException {
            RequestBody requestBody;
            MultipartBody.Part formData;
            Retrofit.Builder builder;
            Retrofit retrofit;
            Call<ResponseBody> mediaUpload;
            MintApiService mintApiService;
            Response<ResponseBody> mediaResponse;

            Log.e(TAG, "prev mime : " + mimeType);

            requestBody =  RequestBody.create(MediaType.get(mimeType), myFile);
            formData = MultipartBody.Part.createFormData("object", myFile.getName(), requestBody);

            builder = new Retrofit.Builder();
            builder.baseUrl(API_HOST);
            builder.client(httpClient);

            retrofit = builder.build();

            mintApiService = retrofit.create(MintApiService.class);

            mediaUpload = mintApiService.uploadMedia(formData);

            try {
                mediaResponse = mediaUpload.execute();
            } catch (IOException ex) {
                Log.e(TAG, "uploadMediaRetro internal IOException caught : " + ex.getMessage());
                // A Retrofit Call can be executed only once, so the retry builds a new body, part,
                // Retrofit and call.
                requestBody =  RequestBody.create(MediaType.get(mimeType), myFile);
                formData = MultipartBody.Part.createFormData("object", myFile.getName(), requestBody);

                builder = new Retrofit.Builder();
                builder.baseUrl(API_HOST);
                builder.client(httpClient);

                retrofit = builder.build();

                mintApiService = retrofit.create(MintApiService.class);

                mediaResponse = mintApiService.uploadMedia(formData).execute();
            }
            Log.e(TAG, "uploadMediaRetro ==> logging request");
            return mediaResponse;
        }

        /**
         * Merges the tags into the card, writes the card to a temp file and sends it as the
         * "template" part. The endpoint depends on the flags: favourite, new purchase or purchase
         * update. A 404 leads to one createNewUser and one repeat, and a successful result logs
         * analytics events.
         */
        private Response<ResponseBody> uploadJson(JSONObject cardObject, String[] tags, String uploadToken, boolean isFav, boolean mintCart, boolean isUpdate)
                throws IOException, JSONException {
            JSONArray tagsArray;
            // Tags are appended to any existing array and null entries are skipped: existing ["a"]
            // plus {"b", null} gives ["a","b"]. The card object itself is changed.
            if(cardObject.has("tags"))
                tagsArray = cardObject.getJSONArray("tags");
            else
                tagsArray = new JSONArray();

            if(tags!=null) {
                for (int i = 0; i < tags.length; i++)
                    if (tags[i] != null)
                        tagsArray.put(tags[i]);
            }

            cardObject.put("tags", tagsArray);
            cardObject.put("mintCart", mintCart);

            //Obtaining card JSON in a temp file.
            File tempFile = fileManager.getTempFile("temp.json");
            OutputStream tempOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
            tempOutputStream.write(cardObject.toString().getBytes());
            tempOutputStream.flush();
            tempOutputStream.close();

            // The body's media type comes from the temp file, so it depends on how AppUtils judges
            // a .json file.
            String mimeType = AppUtils.getMimeType(tempFile);
            Log.e(TAG, "uploading json mimeType : " + mimeType);

            RequestBody jsonBody =  RequestBody.create(MediaType.get(mimeType), tempFile);
            MultipartBody.Part formData = MultipartBody.Part.createFormData("template", "template.json",jsonBody);

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(API_HOST);
            builder.client(httpClient);
            builder.addConverterFactory(ScalarsConverterFactory.create());

            Retrofit retrofit = builder.build();

            MintApiService mintApiService = retrofit.create(MintApiService.class);

            Call<ResponseBody> cardJsonUploadCall;

            if(isFav) {
                cardJsonUploadCall = mintApiService.uploadFavourite(uploadToken, null, formData);
            } else {
                if(!isUpdate) {
                    Log.e(TAG, "UPLOADING PURCHASE JSON!!!");
                    cardJsonUploadCall = mintApiService.uploadPurchase(uploadToken, null, formData);
                }
                else {
                    Log.e(TAG, "UPDATING PURCHASE JSON!!!");
                    cardJsonUploadCall = mintApiService.updatePurchase(uploadToken, formData);
                }
            }
            Response<ResponseBody> cardJSONUploadResponse = cardJsonUploadCall.execute();
            if(!cardJSONUploadResponse.isSuccessful() && cardJSONUploadResponse.code()==404) {
                // the user is unknown to the server: create it and retry once
                Log.e(TAG, "404 encountered creating user, and trying op again!!!");
                // createNewUser's result is not checked; the repeated call runs either way, and
                // its response is returned as is, with no further retry.
                createNewUser(user, uploadToken);
                if(isFav) {
                    cardJsonUploadCall = mintApiService.uploadFavourite(uploadToken, mintCart, formData);
                } else {
                    if(!isUpdate) {
                        cardJsonUploadCall = mintApiService.uploadPurchase(uploadToken, null, formData);
                    }
                    else {
                        cardJsonUploadCall = mintApiService.updatePurchase(uploadToken, formData);
                    }
                }
                cardJSONUploadResponse = cardJsonUploadCall.execute();
            }
            // cardObject must hold "mintUid", or a JSONException reaches uploadCard after the
            // upload has already happened.
            Bundle eventBundle = new Bundle();
            eventBundle.putString("user_uid", user.u1());
            eventBundle.putString("item_id", cardObject.getString("mintUid"));
            // Favourites log cart or wishlist events depending on mintCart; new purchases log
            // purchase_card_upload; updates and failed uploads log nothing.
            if(cardJSONUploadResponse.isSuccessful()) {
                if(isFav) {
                    if (mintCart) {
                        appEventsLogger.logEvent("fb_mobile_add_to_cart", eventBundle);
                        firebaseAnalytics.logEvent("add_to_cart", eventBundle);
                    } else {
                        appEventsLogger.logEvent("fb_mobile_add_to_wishlist", eventBundle);
                        firebaseAnalytics.logEvent("add_to_wishlist",eventBundle);
                    }
                } else {
                    if (!isUpdate) {
                        appEventsLogger.logEvent("purchase_card_upload", eventBundle);
                        firebaseAnalytics.logEvent("purchase_card_upload", eventBundle);
                    }
                }
            }

            // Deleted after both success and failure, but not when an exception leaves the method
            // earlier.
            tempFile.delete();

            return cardJSONUploadResponse;
        }

        /**
         * Calls deleteFavorite with the card's mintUid and mintFid, the user id and the cart flag.
         * Any response, 2xx or not, clears clientError. So a JSON or IO exception reports the
         * generic client error, a non-2xx response reports the server error, and success logs a
         * remove event. The heads are polled in every case.
         */
        private void removeFavourite() {
            boolean success = false;
            boolean clientError = true;
            try {
                Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
                retrofitBuilder.baseUrl(API_HOST);
                retrofitBuilder.client(httpClient);

                Retrofit retrofit = retrofitBuilder.build();

                MintApiService mintApiService = retrofit.create(MintApiService.class);

                String mintUid = card.getString("mintUid");
                String mintFid = card.getString("mintFid");
                String userId = user.u1();
                Call<ResponseBody> removeFavouriteCall = mintApiService.deleteFavorite(uploadToken, mintUid, mintFid, userId, inCart);
                Response<ResponseBody> response = removeFavouriteCall.execute();
                success = response.isSuccessful();
                if(success) {
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("user_uid", userId);
                    eventBundle.putString("item_id", mintUid);
                    if (inCart) {
                        appEventsLogger.logEvent("remove_from_cart", eventBundle);
                        firebaseAnalytics.logEvent("remove_from_cart", eventBundle);
                    } else {
                        appEventsLogger.logEvent("remove_from_wishlist", eventBundle);
                        firebaseAnalytics.logEvent("remove_from_wishlist", eventBundle);
                    }
                }
                clientError = false;
            } catch(JSONException ex) {
                Log.e(TAG, "removeFavourites ==> JSONException caught : " + ex.getMessage());
            } catch (IOException ex) {
            }
            // Copied into final locals because the lambda below cannot capture the reassigned
            // variables.
            final boolean finalSuccess = success;
            final boolean finalClientError = clientError;
            mainHandler.post(() -> {
                    JSONObject card1 = favouriteQueue.poll();
                    String[] tags1 = tagsQueue.poll();
                    CardService.this.cartFlags.poll();
                    CardService.this.deleteFlags.poll();
                    // The four heads are polled even when no listener is registered, so the queues
                    // stay aligned for the next task.
                    if(listener!=null)
                        if (finalSuccess) {
                            listener.onSuccess(true, favouriteQueue, tagsQueue, cartFlags, deleteFlags, card1,
                                    tags1, isFavourite, inCart, isRemoval, false);
                        } else {
                            listener.onError(getResources().getString(finalClientError?
                                    R.string.generic_client_error:R.string.server_error),
                                    favouriteQueue, card1, tags1, isFavourite, inCart, isRemoval, false);
                        }
            });
        }
    }

    /**
     * Set up in onCreate; every UploadTask runs on this one thread, in posting order.
     */
    private HandlerThread workerThread;
    private volatile Looper workerLooper;
    // Handler running on the worker thread
    private volatile ServiceHandler serviceHandler;
    /**
     * At most one listener; registerListener replaces it, and every callback runs on the main
     * thread.
     */
    private UploadListener listener;

    private AppEventsLogger appEventsLogger;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Set at the end of each onStartCommand, so it holds the latest start id when run() calls
     * stopSelf(startId).
     */
    private int startId;

    private LocalBinder binder = new LocalBinder();

    /**
     * Built in onCreate with 20-second connect, read and write timeouts, and passed to each
     * Retrofit builder that calls client().
     */
    private OkHttpClient httpClient;

    /**
     * Called on every start from Oreo up; the channel's importance is set to NONE before creation,
     * and the fixed id it returns is passed to the notification builder.
     */
    private String createChannel(NotificationManager nm) {
            String channelName = "My Foreground Service";
            NotificationChannel chan = new NotificationChannel("my_service_channelid",
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            chan.setImportance(NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(chan);
            return "my_service_channelid";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Runs once before the first onStartCommand, so the handlers, HTTP client and worker
        // thread exist before any task is posted.
        super.onCreate();
        fileManager = new FileStorage(CardService.this);
        mainHandler = new Handler();
        appEventsLogger = AppEventsLogger.newLogger(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AppResourceManager.getInstance(this);
        //Http Client Creation to the API.
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);

        httpClient = builder.build();

        // The looper is taken right after start(), and serviceHandler is bound to it, so posts
        // from onStartCommand run on this thread.
        workerThread = new HandlerThread("CardServiceThread");
        workerThread.start();
        workerLooper = workerThread.getLooper();
        serviceHandler = new ServiceHandler(workerLooper);

        Log.e(TAG, "CardService onCreateCalled");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due finish, but tasks posted after it never run, so
        // cards still queued at that point are not uploaded.
        if(workerThread!=null)
            workerThread.quitSafely();
        Log.e(TAG, "CardService onDestroy called");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "CardService onStartCommand startId : " + startId);
        try {
            // Without "IsFav" the intent counts as a favourite batch; the other flags default to
            // false.
            boolean isFav = intent.getBooleanExtra("IsFav", true);
            boolean mintCart = intent.getBooleanExtra("mintCart", false);
            boolean removal = intent.getBooleanExtra("del", false);
            boolean update = intent.getBooleanExtra("updt", false);

            // These replace the shared fields for every intent, whichever queue it feeds.
            user = intent.getParcelableExtra("fbu");
            isNew = intent.getBooleanExtra("new", false);
            uploadToken = intent.getStringExtra("ut");
            Invoice invoice = intent.getParcelableExtra("inv");
            String[] tags = intent.getStringArrayExtra("tags");
            String[] marshalledCards = intent.getStringArrayExtra("cj");
            // Only the queues for this intent's kind are created; the others stay null until an
            // intent of that kind arrives.
            if(isFav) {
                if(favouriteQueue == null)
                    favouriteQueue = new LinkedList<>();
                if(tagsQueue == null)
                    tagsQueue = new LinkedList<>();
                if(cartFlags == null)
                    cartFlags = new LinkedList<>();
                if(deleteFlags == null)
                    deleteFlags = new LinkedList<>();
            }
            else {
                if(invoiceQueue==null)
                    invoiceQueue = new LinkedList<>();
                if(cardQueue == null)
                    cardQueue = new LinkedList<>();
                if(cjTagsQueue == null)
                    cjTagsQueue = new LinkedList<>();
                if(updateFlags == null)
                    updateFlags = new LinkedList<>();
            }

            if(invoice!=null) {
                // A favourite intent arriving before any purchase intent has no invoiceQueue, so
                // its invoice is ignored. Otherwise numCards is the number of cards in this
                // intent.
                if(invoiceQueue != null) {
                    invoice.numCards = marshalledCards.length;
                    invoiceQueue.add(invoice);
                }
            }

            // Each card gets the user id and one entry in every parallel queue; all cards from one
            // intent share the same tags array.
            for(int i = 0; i < marshalledCards.length; i++) {
                JSONObject cardJSON = new JSONObject(marshalledCards[i]);
                cardJSON.put("userId", user.u1());
                        if(isFav) {
                            favouriteQueue.add(cardJSON);
                            tagsQueue.add(tags);
                            cartFlags.add(mintCart);
                            deleteFlags.add(removal);
                        }
                        else {
                            cardQueue.add(cardJSON);
                            cjTagsQueue.add(tags);
                            updateFlags.add(update);
                        }
            }
            Resources res = this.getResources();
            String channelId ="";
            // The foreground notification is rebuilt and posted with id 1 on every start, showing
            // indeterminate progress.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(AppUtils.isAtLeastOreo())
                channelId = createChannel(mNotificationManager);
            NotificationCompat.Builder nb = new NotificationCompat.Builder(this, channelId);
            nb.setOngoing(true);
            nb.setSmallIcon(R.mipmap.app_icon);
            nb.setPriority(Color.WHITE);
            nb.setContentTitle(res.getString(R.string.app_name));
            nb.setContentText(res.getString(R.string.card_upload_notif_text));
            nb.setCategory("progress");
            nb.setProgress(100, 0,true);
            this.startForeground(1, nb.build());

            if(isFav) {
                // Size is at most the number just added only when the queue was empty before, so
                // no chain is running. Example: 0 pending plus 3 added gives 3 ≤ 3 and a task is
                // posted; 2 pending plus 3 added gives 5 > 3, and the running chain picks up the
                // new cards.
                if (favouriteQueue.size() <= marshalledCards.length) {
                    serviceHandler.post(new UploadTask(user, isNew,
                            favouriteQueue.peek(), uploadToken,
                            tagsQueue.peek(), isFav,
                            cartFlags.peek()==null?false:cartFlags.peek(),
                            deleteFlags.peek()==null?false:deleteFlags.peek(),
                            false));
                }
            } else {
                if (cardQueue.size() <= marshalledCards.length) {
                    serviceHandler.post(new UploadTask(user, isNew,
                            cardQueue.peek(), uploadToken,
                            cjTagsQueue.peek(), isFav,
                            false, false,
                            updateFlags.peek() == null ? false : updateFlags.peek()));
                }
            }

            // Stored after the first task is posted, and still before that task's chaining
            // callback can run on this thread.
            this.startId = startId;

        } catch (JSONException ex) {
            // A card string that fails to parse ends the method: earlier cards stay queued, but
            // this intent skips the notification, the task start and the startId update.
            Log.e(TAG, "Weird JSONException caught : " + ex.getMessage());
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, so
        // cards still queued are lost.
        return START_NOT_STICKY;
    }

    /**
     * Sets the listener and returns the live queues in fixed order: favourites, their tags, cards,
     * card tags, cart flags, delete flags. Any slot may be null if no start of that kind has
     * arrived, and updateFlags and invoiceQueue are not included.
     */
    public LinkedList[] registerListener(UploadListener listener) {
        this.listener = listener;
        LinkedList[] queues = new LinkedList[6];
        queues[0] = favouriteQueue;
        queues[1] = tagsQueue;
        queues[2] = cardQueue;
        queues[3] = cjTagsQueue;
        queues[4] = cartFlags;
        queues[5] = deleteFlags;
        return queues;
    }
}
