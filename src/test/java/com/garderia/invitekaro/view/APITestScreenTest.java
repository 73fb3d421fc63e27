/*
 * Drives the APITest screen against StubServer by pressing its subscription button again and
 * again, checking after each press what the request and response views show and what the server
 * state holds. Each press advances one step: the plans list, a sign-in that fills
 * SignInActivity.cachedSubscriptions, the user's empty subscriptions, a response naming a plan, a
 * new subscription, and a fetch by a placeholder id. The reminders button then stores a reminder
 * under the signed-in user's id.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


import stubs.server.StubServer;

/** The manual API test screen, stepping through the plans, subscriptions and reminders calls on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class APITestScreenTest {

    @Test
    public void stepsThroughPlansSubscriptionsAndARemindersCall() throws Exception {
        StubServer.start();
        // Reset empties the server state, so the subscriptions list starts empty and the later
        // "[]" response and the count of one both hold.
        StubServer.reset();
        // Clearing the static cache means the wait after the second press sees this run's sign-in
        // set it, not a value left by an earlier test.
        SignInActivity.cachedSubscriptions = null;
        FirebaseAuth.getInstance().signInLocalUser("Asha Rao", "asha@example.com");
        String uid = FirebaseAuth.getInstance().g().u1();
        // The user record is keyed by the signed-in uid, so the server knows the caller when the
        // screen signs in.
        StubServer.put("users", "{\"" + uid + "\":{\"userId\":\"" + uid + "\",\"firstName\":\"Asha Rao\"}}");
        APITest screen = Robolectric.buildActivity(APITest.class).setup().get();
        TextView request = screen.findViewById(R.id.request), response = screen.findViewById(R.id.response);
        View subscription = screen.findViewById(R.id.subscription);

        subscription.performClick();
        awaitMain(() -> response.getText().toString().contains("ALL_M"));
        assertTrue(request.getText().toString().contains("Request URL : https://api.reminders.example/mint/v1/plans"));

        // no token yet: the step signs the user in instead of calling
        subscription.performClick();
        awaitMain(() -> SignInActivity.cachedSubscriptions != null);
        subscription.performClick();
        // An empty JSON array, because reset left this user with no subscriptions yet.
        awaitMain(() -> response.getText().toString().equals("[]"));
        subscription.performClick();
        awaitMain(() -> response.getText().toString().contains("All cards for a month"));
        subscription.performClick();
        awaitMain(() -> response.getText().toString().contains("subUid"));
        // Exactly one subscription is stored after the create step, and it uses the plan id the
        // first step listed.
        JSONArray subscriptions = StubServer.state().getJSONArray("subscriptions");
        assertEquals(1, subscriptions.length());
        assertEquals("ALL_M", subscriptions.getJSONObject(0).getString("planId"));
        // the screen asks for a placeholder subscription id, which the server does not know
        subscription.performClick();
        awaitMain(() -> response.getText().toString().contains("Subscription not found: subUid"));

        screen.findViewById(R.id.reminder_api).performClick();
        awaitMain(() -> response.getText().toString().contains("Preference Message"));
        JSONArray reminders = StubServer.state().getJSONArray("reminders");
        // The reminder carries the signed-in uid, and its first contact has the phone number the
        // screen sends.
        assertEquals(uid, reminders.getJSONObject(0).getString("userId"));
        assertEquals("9000000001", reminders.getJSONObject(0).getJSONArray("contacts").getJSONObject(0).getString("phoneNo"));
    }
}
