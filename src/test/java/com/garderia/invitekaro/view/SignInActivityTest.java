/*
 * Drives SignInActivity's checkAndSignIn under Robolectric against StubServer, and checks what
 * reaches the AuthCallback, what the server stores and what DatabaseHelper records. Before each
 * test the server is started, any user is signed out, the static cachedSubscriptions is cleared
 * and a fresh activity is built, so one test's state cannot carry into the next. After each test,
 * tearDown resets the server's data. The sign-in screen's request is answered by building
 * LocalSignInActivity from the started intent, filling it in and handing its result back to the
 * activity.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.firebase.ui.auth.LocalSignInActivity;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubServer;

/** Sign-in through the sign-in screen stand-in and the user sync with the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /** Records what SignInActivity hands its AuthCallback. */
    static class Result implements SignInActivity.AuthCallback {
        /**
         * done is set by both callbacks and is what waitFor polls. When only onError runs, the
         * other fields keep their defaults.
         */
        boolean done, newUser;
        FirebaseUser user;
        String token, error;

        @Override public void onError(String message) { error = message; done = true; }

        /**
         * The success flag is not kept, so tests judge success by error staying null.
         */
        @Override public void onAuthResult(boolean newUser, FirebaseUser user, String idToken, boolean success) {
            this.newUser = newUser; this.user = user; token = idToken; done = true;
        }
    }

    private SignInActivity activity;

    @Before
    public void setUp() {
        StubServer.start();
        // With no user signed in, checkAndSignIn has to open the sign-in screen instead of reusing
        // a session.
        FirebaseAuth.getInstance().signOut();
        // cachedSubscriptions is static and outlives activity instances, so it is cleared to let
        // the size check see only this test's fetch.
        SignInActivity.cachedSubscriptions = null;
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StubServer.reset();
    }

    /** checkAndSignIn without a user opens the sign-in screen (request 12); its result comes back. */
    private Result signInThroughScreen(String name, String email) {
        Result result = new Result();
        // Passing true allows the sign-in screen to be opened; with false and no user, the third
        // test gets the user_not_signed_in error instead.
        activity.checkAndSignIn(result, true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(12, started.requestCode);
        Activity screen = Robolectric.buildActivity(LocalSignInActivity.class, new Intent(started.intent)).setup().get();
        // The provider button is clicked before the fields are filled; button1 then submits, and
        // the screen sets its result code and intent.
        screen.findViewById(R.id.in_google).performClick();
        ((EditText) screen.findViewById(android.R.id.text1)).setText(name);
        ((EditText) screen.findViewById(android.R.id.text2)).setText(email);
        screen.findViewById(android.R.id.button1).performClick();
        // The screen's result is handed back as the result of the same request, and that starts
        // the server call that ends in the callback.
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitFor(result);
        return result;
    }

    static void waitFor(Result result) {
        // Allows up to 200 rounds of 25 ms, about 5 seconds. The server call answers off the main
        // thread, and its callback is posted to the paused main looper, which only runs when idled
        // here.
        for (int i = 0; i < 200 && !result.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue("no AuthCallback call", result.done);
    }

    @Test
    public void signInCreatesTheUserOnceAndFetchesSubscriptions() throws Exception {
        Result first = signInThroughScreen("Asha Rao", "asha.rao@signin.example");
        FirebaseUser user = FirebaseAuth.getInstance().g();
        assertNull(first.error);
        assertTrue(first.newUser);
        assertSame(user, first.user);
        assertEquals(user.o1(false).getResult().c(), first.token);
        JSONObject onServer = StubServer.state().getJSONObject("users").getJSONObject(user.u1());
        assertEquals("Asha Rao", onServer.getString("firstName"));
        assertEquals("asha.rao@signin.example", onServer.getString("email"));
        // marked created in the database: the user is known and created
        assertArrayEquals(new boolean[]{true, true}, DatabaseHelper.getInstance(activity).upsertUser(user, true));

        // signed in already: no new screen, no second creation, the subscriptions are fetched
        StubServer.put("subscriptions", "[{\"subUid\":\"s1\",\"userId\":\"" + user.u1() + "\",\"planId\":\"p3\"},"
                + "{\"subUid\":\"s2\",\"userId\":\"someone-else\",\"planId\":\"p3\"}]");
        // Counting requests first pins that the second call makes exactly one request, the
        // subscriptions fetch, and no second user creation.
        int requests = StubServer.requestCount();
        Result second = new Result();
        activity.checkAndSignIn(second, true);
        waitFor(second);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertSame(user, second.user);
        assertEquals(false, second.newUser);
        assertEquals(requests + 1, StubServer.requestCount());
        // Of the two entries put on the server, only s1 carries this user's id, so the other
        // user's subscription is filtered out.
        assertEquals(1, SignInActivity.cachedSubscriptions.size());
        assertEquals("s1", SignInActivity.cachedSubscriptions.get(0).getString("subUid"));
    }

    @Test
    public void failedServerCallLeavesTheUserUnmarked() throws Exception {
        StubServer.put("users", "null");   // the server's user store is broken: POST users/ answers 500
        Result result = signInThroughScreen("Vikram", "vikram@signin.example");
        assertEquals(activity.getString(R.string.generic_client_error), result.error);
        FirebaseUser user = FirebaseAuth.getInstance().g();
        // The first flag is true as after a success, but the second is false where a successful
        // creation gave true.
        assertArrayEquals(new boolean[]{true, false}, DatabaseHelper.getInstance(activity).upsertUser(user, true));
    }

    @Test
    public void noUserAndNoSignInOrABackedOutScreenIsAnError() {
        Result result = new Result();
        activity.checkAndSignIn(result, false);
        assertEquals(activity.getString(R.string.user_not_signed_in), result.error);

        Result cancelled = new Result();
        activity.checkAndSignIn(cancelled, true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A RESULT_CANCELED with a null intent models backing out of the screen. The activity
        // reports a fixed message and no user ends up signed in.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Sign In Failed!!", cancelled.error);
        assertNull(FirebaseAuth.getInstance().g());
    }
}
