/*
 * Tests WalletManager against StubServer: a voucher check and redemption, a debit above the
 * balance, and customer creation. Every listener callback becomes a Reply in one queue. next takes
 * replies in arrival order with a 10-second limit, so each step sends a request and reads exactly
 * one reply. setUp connects the shared WalletManager and consumes the connection reply first, and
 * tearDown detaches the listener because the instance outlives the test.
 */
package com.garderia.invitekaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garderia.invitekaro.database.DatabaseHelper;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

/** WalletManager against the server stand-in: voucher codes, debits, customers. */
@RunWith(RobolectricTestRunner.class)
public class WalletManagerTest {

    /** One reply: "result", "error" or "exception", its code and text. */
    static final class Reply {
        /**
         * kind can also be "connected" or "disconnected"; code is 0 and text null where the
         * callback gives none.
         */
        final String kind, text;
        final int code;

        Reply(String kind, int code, String text) {
            this.kind = kind;
            this.code = code;
            this.text = text;
        }
    }

    /**
     * Unbounded and thread-safe, so callbacks on any thread can add replies while the test thread
     * polls.
     */
    private final BlockingQueue<Reply> replies = new LinkedBlockingQueue<>();
    private final WalletManager.ResponseListener listener = new WalletManager.ResponseListener() {
        @Override
        public void onConnectionChanged(boolean success, boolean connected) {
            // The kind follows only the success flag; the connected flag is not recorded.
            replies.add(new Reply(success ? "connected" : "disconnected", 0, null));
        }

        @Override
        public void onResult(int requestType, String requestId, int responseCode, String response) {
            replies.add(new Reply("result", responseCode, response));
        }

        @Override
        public void onError(int requestType, String requestId, int responseCode, String errorMessage) {
            replies.add(new Reply("error", responseCode, errorMessage));
        }

        @Override
        public void onException(int requestType, String requestId, Exception exception, String message) {
            // The Exception object is dropped and only its message is kept.
            replies.add(new Reply("exception", 0, message));
        }
    };
    private WalletManager wallet;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        FirebaseAuth.getInstance().signInLocalUser("Meera", "meera@example.com");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // getInstance is shared across tests, so the listener added here must be removed in
        // tearDown, or an earlier test's listener would go on receiving replies.
        wallet = WalletManager.getInstance();
        wallet.addResponseListener(listener);
        wallet.connect();
        // Consuming the connection reply here makes a test's first next() return its own request's
        // reply.
        assertEquals("connected", next().kind);
    }

    @After
    public void tearDown() {
        wallet.removeResponseListener(listener);
        FirebaseAuth.getInstance().signOut();
    }

    private Reply next() throws InterruptedException {
        // poll gives null after 10 seconds; assertNotNull turns that into a clear failure instead
        // of a later NullPointerException.
        Reply reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull("no wallet reply", reply);
        return reply;
    }

    /**
     * Reads the voucher as the server now holds it, to see what a request changed; an unknown id
     * throws AssertionError.
     */
    private static JSONObject seedVoucher(String id) throws Exception {
        org.json.JSONArray vouchers = StubServer.state().getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            if (vouchers.getJSONObject(i).getString("id").equals(id)) return vouchers.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    @Test
    public void voucherIsCheckedThenRedeemed() throws Exception {
        String uid = FirebaseAuth.getInstance().g().u1();
        wallet.checkVoucher(activity, "GIFT100", uid, false);
        JSONObject valid = new JSONObject(next().text);
        assertEquals("1000", valid.getJSONObject("validation_status").getString("status"));
        assertEquals("0", valid.getJSONObject("data").getString("redeemed"));
        // The check is also recorded locally: the first flag is true and the second false until
        // the voucher is applied.
        boolean[] local = DatabaseHelper.getInstance(activity).getVoucherStatus("GIFT100");
        assertTrue(local[0] && !local[1]);

        wallet.applyVoucher(activity, "GIFT100", "v-gift100", "voucher", "wedding", uid, false);
        assertEquals("result", next().kind);
        // The server's voucher record now names this user, and the local second flag has turned
        // true.
        assertEquals(uid, seedVoucher("v-gift100").getString("redeemed_by"));
        assertTrue(DatabaseHelper.getInstance(activity).getVoucherStatus("GIFT100")[1]);
    }

    @Test
    public void debitAboveBalanceTakesTheErrorCallback() throws Exception {
        // put changes the first customer in place and returns it, so the concatenation writes back
        // a one-element array with 750 points.
        StubServer.put("customers", "[" + StubServer.state().getJSONArray("customers").getJSONObject(0).put("points", 750) + "]");
        wallet.createTransaction("cust-meera", 800, "debit", false);
        Reply debit = next();
        assertEquals("error", debit.kind);
        assertEquals(400, debit.code);
        // The rejected 800 left the balance at 750, so this debit leaves 750 - 700 = 50.
        wallet.createTransaction("cust-meera", 700, "debit", false);
        assertEquals(50, new JSONObject(next().text).getInt("points"));
        wallet.loadBalance("cust-meera", false);
        assertEquals(50, new JSONObject(next().text).getJSONObject("data").getInt("points"));
    }

    @Test
    public void newUserGetsACustomerWhoseIdIsStored() throws Exception {
        // Signs in a second user over the one from setUp and stores its local row before the
        // customer is created.
        FirebaseAuth.getInstance().signInLocalUser("Ravi", "ravi@example.com");
        com.google.firebase.auth.FirebaseUser ravi = FirebaseAuth.getInstance().g();
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        db.upsertUser(ravi, false);
        wallet.createCustomer(ravi.u1(), "Ravi", false);
        String customerId = new JSONObject(next().text).getString("id");
        wallet.loadCustomer(activity, ravi.u1(), false, false);
        // loadCustomer replies with the customer id as plain text, and the same id is now stored
        // in the local database.
        assertEquals(customerId, next().text);
        assertEquals(customerId, db.getVCustId(ravi.u1()));
    }
}
