package com.garderia.invitekaro;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.garderia.invitekaro.database.DatabaseHelper;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's wallet (customer, balance, credit and debit), gift-voucher rewards, voucher history
 * and voucher codes, kept by the app's gift service. One instance for the app. Each call runs on
 * the wallet's worker thread, or on the calling thread when sync is true (callers already on a
 * worker pass true), and its outcome goes to every registered ResponseListener with the call's
 * request type, so a listener may be called off the main thread.
 */
public class WalletManager {

    /**
     * Each Call appends its path straight after this, so the trailing slash has to stay.
     */
    private static final String API_HOST = "https://api.mediahost.example/gift/v2/app/";

    private static WalletManager instance;

    /**
     * onResult gets a 2xx reply (for loadCustomer the customer id itself), onError any other HTTP
     * reply with its body, onException a call that got no reply.
     */
    public interface ResponseListener {
        void onConnectionChanged(boolean success, boolean connected);

        void onResult(int requestType, String requestId, int responseCode, String response);

        void onError(int requestType, String requestId, int responseCode, String errorMessage);

        void onException(int requestType, String requestId, Exception exception, String message);
    }

    /**
     * Listeners are called from the worker thread while others may register, so each dispatch
     * loops over a snapshot. A listener added mid-dispatch misses that outcome.
     */
    private final List<ResponseListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * connect writes this on the worker thread and calls read it on any thread. Null means
     * disconnected.
     */
    private volatile String token;

    private WalletManager() {
    }

    public static synchronized WalletManager getInstance() {
        if (instance == null) instance = new WalletManager();
        return instance;
    }

    public void addResponseListener(ResponseListener listener) {
        // A listener already registered is not added again, so it hears each outcome once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeResponseListener(ResponseListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return token != null;
    }

    /** Takes the signed-in user's ID token for the wallet calls; no user leaves it disconnected. */
    public void connect() {
        run(() -> {
            FirebaseUser user = FirebaseAuth.getInstance().g();
            String idToken = null;
            try {
                if (user != null) idToken = Tasks.await(user.o1(false)).c();
            } catch (ExecutionException | InterruptedException e) {
                // A failed or interrupted token fetch leaves the manager disconnected, the same as
                // having no user.
                idToken = null;
            }
            token = idToken;
            // Every listener is told, even when the token was already null before this call.
            for (ResponseListener l : listeners) l.onConnectionChanged(idToken != null, isConnected());
        }, false);
    }

    /** The wallet customer id of a user: the one stored in the User table unless refresh, else the service's. */
    public void loadCustomer(Context context, String userId, boolean refresh, boolean sync) {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        run(new Call(19, userId, "GET", "customers?user_id=" + Uri.encode(userId), null) {
            @Override
            public void run() {
                // With refresh false, a stored id answers without any request, reported as code
                // 200. An empty stored id counts as none.
                String stored = refresh ? null : db.getVCustId(userId);
                if (stored == null || stored.isEmpty()) super.run();
                else for (ResponseListener l : listeners) l.onResult(type, id, 200, stored);
            }

            @Override
            String onSuccess(String response) throws JSONException {
                // A reply without "id" throws JSONException, so listeners get onException and
                // nothing is stored.
                String customerId = new JSONObject(response).getString("id");
                // The service's id is stored here, so the next load without refresh needs no
                // request.
                db.setVCustId(userId, customerId);
                return customerId;
            }
        }, sync);
    }

    public void createCustomer(String userId, String name, boolean sync) {
        // Listeners tell replies apart by the request type and by the id passed here (the user
        // id).
        run(new Call(37, userId, "POST", "customers",
                json("user_id", userId, "name", name)), sync);
    }

    public void loadBalance(String customerId, boolean sync) {
        run(new Call(31, customerId, "GET", "customers/" + Uri.encode(customerId) + "/balance", null), sync);
    }

    /** type is "credit" or "debit"; a debit above the balance is refused by the service. */
    public void createTransaction(String customerId, int amount, String type, boolean sync) {
        // amount goes into the body as a JSON number, not a string.
        run(new Call(29, customerId, "POST", "customers/" + Uri.encode(customerId) + "/transactions",
                json("transaction_type", type, "transaction_value", amount)), sync);
    }

    /** Checks a coupon or voucher code; a valid one is kept in the Voucher table. */
    public void checkVoucher(Activity activity, String code, String userId, boolean sync) {
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        run(new Call(3, code, "GET", "vouchers/" + Uri.encode(code) + "?user_id=" + Uri.encode(userId), null) {
            @Override
            String onSuccess(String response) throws JSONException {
                JSONObject reply = new JSONObject(response);
                // Only a reply whose validation status is "1000" adds the voucher. Any other reply
                // still reaches onResult unchanged.
                if ("1000".equals(reply.getJSONObject("validation_status").getString("status"))) {
                    JSONObject voucher = reply.getJSONObject("data");
                    JSONArray tags = voucher.optJSONArray("tag");
                    // The tag array is joined and its quotes removed: ["a","b"] is stored as a,b.
                    // No array is stored as "".
                    db.addVoucher(voucher.getString("id"), code, voucher.getString("type"),
                            tags == null ? "" : tags.join(",").replace("\"", ""));
                }
                return response;
            }
        }, sync);
    }

    /** Redeems a checked code for the user; the Voucher table records the redemption. */
    public void applyVoucher(Activity activity, String code, String id, String type, String tags, String userId, boolean sync) {
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        run(new Call(5, code, "POST", "vouchers/" + Uri.encode(code) + "/redeem",
                json("id", id, "type", type, "tags", tags, "user_id", userId)) {
            @Override
            String onSuccess(String response) throws JSONException {
                // The redemption is recorded with the type the service returns, not the type
                // argument.
                db.redeemVoucher(code, new JSONObject(response).getJSONObject("data").getString("type"));
                return response;
            }
        }, sync);
    }

    /** The rewards' terms, by category and product. */
    public void fetchRewards(Resources resources, boolean sync) {
        run(new Call(41, "rewards", "GET", "rewards", null), sync);
    }

    /** One reply per product id. */
    public void fetchProducts(int[] productIds, boolean sync) {
        for (int productId : productIds) {
            // Each product is its own call, with the product id as its request id.
            run(new Call(17, String.valueOf(productId), "GET", "products/" + productId, null), sync);
        }
    }

    /** The gift vouchers the user has received. */
    public void getVoucherHistory(String userId, boolean sync) {
        run(new Call(43, userId, "GET", "gifts?user_id=" + Uri.encode(userId), null), sync);
    }

    private static String json(Object... pairs) {
        try {
            JSONObject body = new JSONObject();
            // pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
            // and a key that is not a String throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
            return body.toString();
        } catch (JSONException e) {
            // A JSONException, such as one for a NaN value, becomes unchecked because every body
            // here is built from fixed keys.
            throw new IllegalArgumentException(e);
        }
    }

    /** Calls run one at a time, in the order made. */
    private static void run(Runnable call, boolean sync) {
        // A sync call runs at once on the calling thread and notifies listeners there. It does not
        // wait for calls already queued.
        if (sync) {
            call.run();
            return;
        }
        TaskExecutor.enqueue(new TaskExecutor.DelayedTask("wallet", 0, "wallet") {
            @Override
            public void doWork() {
                call.run();
            }
        });
    }

    /** One HTTPS request to the gift service, reported to the listeners. */
    private class Call implements Runnable {
        final int type;
        final String id;
        private final String method, path, body;

        Call(int type, String id, String method, String path, String body) {
            this.type = type;
            this.id = id;
            this.method = method;
            this.path = path;
            this.body = body;
        }

        /** What onResult gets for a 2xx reply. */
        String onSuccess(String response) throws JSONException {
            return response;
        }

        @Override
        public void run() {
            HttpsURLConnection connection = null;
            try {
                connection = (HttpsURLConnection) new URL(API_HOST + path).openConnection();
                connection.setRequestMethod(method);
                // The token is read once, so a concurrent connect cannot change it mid-request.
                // Without a token the request goes out with no mint_token header.
                String idToken = token;
                if (idToken != null) connection.setRequestProperty("mint_token", idToken);
                // Only POST calls carry a body. GET calls pass null, so they never open the output
                // stream.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                boolean ok = code >= 200 && code < 300;
                // getErrorStream can be null for a reply with no body. read turns that into "".
                String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
                if (ok) {
                    // A JSONException from onSuccess goes to onException, so onResult is not
                    // called for that reply.
                    String result = onSuccess(text);
                    for (ResponseListener l : listeners) l.onResult(type, id, code, result);
                } else {
                    for (ResponseListener l : listeners) l.onError(type, id, code, text);
                }
            } catch (IOException | JSONException e) {
                for (ResponseListener l : listeners) l.onException(type, id, e, e.getMessage());
            } finally {
                // The connection is dropped on every path, including errors.
                if (connection != null) connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null stream gives empty text rather than an exception.
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The reply is always decoded as UTF-8, whatever charset it declares.
            return out.toString("UTF-8");
        }
    }
}
