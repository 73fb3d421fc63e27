/*
 * Drives RazorPayActivity with a payload of currency and amount, with the SIM country set through
 * TelephonyManager's shadow. The tests check which payment methods the grid offers by country and
 * scod flag, card number checks and formatting, and prefill from the user record followed by the
 * COD address flow through CODAddressActivity, which saves to StubServer. Helpers collect the
 * R.id.text labels in fragment_container, tap a label's parent, and lay the screen out at 1080 x
 * 1920 after each step so the grid has rows.
 */
package com.garderia.invitekaro.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.google.firebase.auth.FirebaseUser;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The checkout screen, its payment methods and what it returns to its caller. */
@RunWith(RobolectricTestRunner.class)
public class RazorPayActivityTest {

    @Before
    public void india() {
        // Every test starts with an Indian SIM; only the first test switches it.
        setCountry("in");
    }

    @Test
    public void codOnlyInIndiaWithoutScod() {
        // In India with scod true, the grid lists Card, Netbanking, Wallet and UPI without COD.
        assertEquals(Arrays.asList("Card", "Netbanking", "Wallet", "UPI"), labels(startAndOpenMethods(true)));
        setCountry("us");
        // With a US SIM, only Card is offered.
        assertEquals(Arrays.asList("Card"), labels(startAndOpenMethods(false)));
    }

    @Test
    public void invalidCardNumberShowsTheFieldError() {
        RazorPayActivity a = fillCard("4111");
        View pay = a.findViewById(R.id.btn_pay);
        // Four digits are incomplete, so Pay stays GONE.
        assertEquals(View.GONE, pay.getVisibility());   // an incomplete number keeps Pay hidden

        type(a, R.id.edt_card_number, "4111111111111112");   // complete, but fails the check digit
        // Sixteen digits are shown in groups of four separated by spaces; the last digit fails the
        // Luhn check.
        assertEquals("4111 1111 1111 1112", text(a, R.id.edt_card_number));
        pay.performClick();
        assertEquals("Validation: card[number] is not a valid card number", ShadowToast.getTextOfLatestToast());
        // After the failed check the toast shows the validation message, Pay stays visible and the
        // screen stays open.
        assertEquals(View.VISIBLE, pay.getVisibility());
        assertFalse(a.isFinishing());
    }

    @Test
    public void prefillsFromTheUserRecordAndCodSavesTheAddress() throws Exception {
        StubServer.start();
        StubServer.reset();
        // The u9 record supplies the email and 10-digit mobile that the screen fills in.
        StubServer.put("users", "{\"u9\":{\"userId\":\"u9\",\"email\":\"asha@example.com\",\"mobile\":\"9876543210\"}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RazorPayActivity.class)
                .putExtra("payload", "{\"currency\": \"INR\", \"amount\": \"19900\"}")
                .putExtra("fbu", new FirebaseUser("u9", "Asha", "asha@example.com"));
        RazorPayActivity a = Robolectric.buildActivity(RazorPayActivity.class, intent).setup().get();
        // The user record arrives off the main thread, so the phone field is polled.
        await(() -> text(a, R.id.edt_phone_number).equals("9876543210"));
        assertEquals("asha@example.com", text(a, R.id.edt_email));
        settle(a);
        tap(a, "COD");   // the methods show once a 10-digit mobile is there

        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        CODAddressActivity cod = Robolectric.buildActivity(CODAddressActivity.class, started.intent).setup().get();
        String[] address = {"12B", "MG Road", "Bengaluru", "Karnataka", "5600"};
        int[] ids = {R.id.edt_flat, R.id.edt_street, R.id.edt_city, R.id.edt_state, R.id.edt_pin};
        for (int i = 0; i < ids.length; i++) type(cod, ids[i], address[i]);
        cod.findViewById(R.id.save).performClick();
        // A four-digit pin is rejected on the pin field with invalid_pin and nothing is saved.
        assertEquals(cod.getString(R.string.invalid_pin), ((EditText) cod.findViewById(R.id.edt_pin)).getError().toString());
        type(cod, R.id.edt_pin, "560001");
        cod.findViewById(R.id.save).performClick();
        // A six-digit pin is accepted; saving writes the address and mobile into users/u9 and then
        // finishes.
        await(cod::isFinishing);
        JSONObject saved = StubServer.state().getJSONObject("users").getJSONObject("u9");
        assertEquals("Bengaluru", saved.getJSONObject("address").getString("city"));
        assertEquals("9876543210", saved.getString("mobile"));

        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(cod).getResultIntent());
        // Returning the COD result makes checkout report success with payment_id "cod".
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("success", false));
        assertEquals("cod", shadowOf(a).getResultIntent().getStringExtra("payment_id"));
    }

    /** Runs main-looper work until the condition holds (the network answers on another thread). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep and a main-looper idle, about 5 s, then the final
        // assert fails when the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void setCountry(String iso) {
        Context app = RuntimeEnvironment.getApplication();
        // Sets the ISO country of the shadow SIM that the activity reads.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    private static RazorPayActivity startAndOpenMethods(boolean scod) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RazorPayActivity.class)
                .putExtra("payload", "{\"currency\": \"INR\", \"amount\": \"19900\"}")
                .putExtra("amount", "₹199").putExtra("scod", scod);
        RazorPayActivity a = Robolectric.buildActivity(RazorPayActivity.class, intent).setup().get();
        // Clicking text1 opens the payment-method grid, and settle lays it out so the labels
        // exist.
        a.findViewById(R.id.text1).performClick();
        settle(a);
        return a;
    }

    private static RazorPayActivity fillCard(String number) {
        RazorPayActivity a = startAndOpenMethods(false);
        tap(a, "Card");
        type(a, R.id.edt_card_holder, "Asha Rao");
        type(a, R.id.edt_card_expire, "12/45");
        type(a, R.id.edt_card_cvv, "123");
        // The card number is typed last, after holder, expiry and CVV are filled.
        type(a, R.id.edt_card_number, number);
        return a;
    }

    /** Runs posted work and lays the screen out, so lists have their rows. */
    private static void settle(Activity a) {
        // Idles before layout, then again after, to run work posted while measuring.
        shadowOf(getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        shadowOf(getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The labels of the grid shown in the fragment container. */
    private static List<String> labels(Activity a) {
        List<TextView> found = new ArrayList<>();
        // Labels are read in view-tree order, which the list assertions compare against.
        collect(a.findViewById(R.id.fragment_container), found);
        List<String> labels = new ArrayList<>();
        for (TextView t : found) labels.add(t.getText().toString());
        return labels;
    }

    private static void tap(Activity a, String label) {
        List<TextView> found = new ArrayList<>();
        collect(a.findViewById(R.id.fragment_container), found);
        for (TextView t : found) {
            if (t.getText().toString().equals(label)) {
                ((View) t.getParent()).performClick();
                settle(a);
                return;
            }
        }
        // The failure message lists the labels that were present.
        throw new AssertionError("no " + label + " in " + labels(a));
    }

    private static void collect(View v, List<TextView> out) {
        // Depth-first; only TextViews with the id R.id.text are collected, in tree order.
        if (v instanceof TextView && v.getId() == R.id.text) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
