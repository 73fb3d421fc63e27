/*
 * Drives ReminderPaymentActivity through plan choice, guest picking in ContactSelector2, time
 * entry in CalendarActivity and checkout in RazorPayActivity. It then checks the amounts charged,
 * what StubServer holds and the Reminder and RemContacts rows in the local database. setUp starts
 * the server, installs one device contact, runs and binds a ReminderService, signs a user in and
 * seeds her server record. It also sets the purchased card ids that CardActivity holds in static
 * fields. Static state (CardActivity, SignInActivity, Razorpay) outlives each test, so setUp and
 * tearDown set and reset it. The helpers idle the main looper in a loop because sign-in, contact
 * loading and sync finish on other threads.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.DeviceContacts;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.service.ReminderService;
import com.google.firebase.auth.FirebaseAuth;
import com.razorpay.Razorpay;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** A reminder or countdown plan for a purchased card, its guests and times, the payment, and the sync. */
@RunWith(RobolectricTestRunner.class)
public class ReminderPaymentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by runService whenever the service is recreated, so the payment test can restart it
     * mid-flow.
     */
    private ServiceController<ReminderService> service;
    /**
     * Kept so the payment callback can pause, stop and restart the very screen under test.
     */
    private ActivityController<ReminderPaymentActivity> screen;
    private String uid;

    @Before
    public void setUp() {
        // Started before anything below reads from or writes to it.
        StubServer.start();
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("in");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        DeviceContacts.install();
        // The one device contact, so the picker later shows exactly one row. Its number is
        // expected on the server as 9876543210, with the space and leading 0 gone.
        DeviceContacts.add(7, "Ravi Kumar", "098765 43210");
        // The service must be bindable before any screen starts and binds to it.
        runService();
        FirebaseAuth.getInstance().signInLocalUser("Asha Rao", "asha@reminders.example");
        uid = FirebaseAuth.getInstance().g().u1();   // signed up earlier: the server knows her
        // The seeded ten-digit mobile is what the checkout's phone field later fills in from;
        // pay() waits until that field holds 10 characters.
        StubServer.put("users", "{\"" + uid + "\":{\"userId\":\"" + uid + "\",\"firstName\":\"Asha Rao\",\"mobile\":\"9876543210\"}}");
        CardActivity.mintUid = "wed-1";   // the purchased card, as PurchaseFragment loads it
        CardActivity.mintPid = "pur-1";
        // Cleared so the templates count seen after guest picking comes only from this test's
        // flow.
        CardActivity.setTemplates(null, null);
    }

    @After
    public void tearDown() {
        // Reset so a paid answer set by one test cannot carry into the next.
        Razorpay.setNextAnswerPaid(false);
        StubServer.reset();
    }

    @Test
    public void planChoiceSetsTheAmount() throws Exception {
        int[] plans = {R.id.rem_plan_1, R.id.rem_plan_2, R.id.rem_plan_3};
        // Rows follow remType: row 0 is for 5 and row 1 is for 2. The charged amount is in
        // hundredths, so plan 3 of type 5, 499, is sent as "49900".
        int[][] amounts = {{199, 399, 499}, {399, 799, 999}};
        // For a countdown (remType 2), plan i should set the template's schedule to this many
        // days.
        int[] countdownDays = {3, 7, 11};
        for (int remType : new int[]{5, 2}) {
            InviteEvent countdown = new InviteEvent();
            // Given to CardActivity as its template, so the schedule the screen sets on it can be
            // read back.
            CardActivity.setTemplates(countdown, null);
            ReminderPaymentActivity a = start(remType);
            // untouched, the checked last plan is charged
            assertTrue(((RadioButton) a.findViewById(plans[2])).isChecked());
            a.findViewById(R.id.proceed).performClick();
            // Before any click the third plan is checked, so the first proceed charges its amount:
            // 49900 for type 5, 99900 for type 2.
            assertEquals("" + (remType == 5 ? 49900 : 99900), new JSONObject(shadowOf(a).getNextStartedActivityForResult()
                    .intent.getStringExtra("payload")).getString("amount"));
            for (int i = 0; i < 3; i++) {
                a.findViewById(plans[i]).performClick();
                a.findViewById(R.id.proceed).performClick();
                // Each proceed starts another checkout; getNextStartedActivityForResult takes the
                // newest, so every plan is checked on its own intent.
                Intent pay = shadowOf(a).getNextStartedActivityForResult().intent;
                int amount = remType == 5 ? amounts[0][i] : amounts[1][i];
                assertEquals("" + amount * 100, new JSONObject(pay.getStringExtra("payload")).getString("amount"));
                // The plan's label ends with its amount in whole units.
                assertTrue(((TextView) a.findViewById(plans[i])).getText().toString().endsWith("" + amount));
                if (remType == 2) assertEquals(countdownDays[i], countdown.getSchedule());
            }
        }
    }

    @Test
    public void paidRemindersAreSavedSentAndTheCardGoesOnToItsDesign() throws Exception {
        ReminderPaymentActivity a = start(5);
        a.findViewById(R.id.rem_plan_2).performClick();   // 3 reminders
        pickGuest(a);
        // Plan 2 gives 3 reminders, and after the guest is picked one template exists per
        // reminder.
        assertEquals(3, CardActivity.getTemplates().size());

        // Picking a guest for a reminder plan then opens the time entry, with request code 7.
        IntentForResult calendar = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(7, calendar.requestCode);
        // Three consecutive days are entered at 9:30, one per press of next; month 0 is January
        // for DatePicker.
        CalendarActivity times = Robolectric.buildActivity(CalendarActivity.class, calendar.intent).setup().get();
        for (int i = 0; i < 3; i++) {
            ((DatePicker) times.findViewById(R.id.date)).updateDate(2031, 0, 10 + i);
            ((TimePicker) times.findViewById(R.id.time)).setCurrentHour(9);
            ((TimePicker) times.findViewById(R.id.time)).setCurrentMinute(30);
            times.findViewById(R.id.next).performClick();
        }
        // The entry's result comes back with no data intent, only its result code.
        shadowOf(a).receiveResult(calendar.intent, shadowOf(times).getResultCode(), null);
        // With guest and times entered, the screen allows payment.
        assertTrue(a.findViewById(R.id.proceed).isEnabled());

        Razorpay.setNextAnswerPaid(true);
        pay(a, () -> {
            // While the payment screen is up the screen is stopped, and the service it alone bound
            // is let go; back on top it binds again, and the result comes before that connects.
            screen.pause().stop();
            // The screen alone bound this service, so stopping the screen lets it go; a new
            // instance is then bound.
            service.destroy();
            runService();
            // Back on top, the screen binds again; pay() then delivers the checkout result before
            // that binding connects.
            screen.restart();
        });
        // Runs the work the checkout result posted, including the screen's startService call.
        shadowOf(Looper.getMainLooper()).idle();
        // the host starts the service with the intent the screen sent
        service.withIntent(serviceStart()).startCommand(0, 1);
        Intent design = shadowOf(a).getNextStartedActivity();
        assertEquals(DesignPreviewActivity2.class.getName(), design.getComponent().getClassName());
        // After payment the card goes on to DesignPreviewActivity2 flagged as a purchase.
        assertTrue(design.getBooleanExtra("purchase", false));

        // The reminders reach the server on another thread, so the test waits until all three
        // arrive.
        await(() -> StubServer.state().optJSONArray("reminders").length() == 3);
        // Formats the entered times in UTC, with milliseconds and offset, to compare them with the
        // eventDate strings on the server.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Set<String> dates = new HashSet<>();
        JSONArray sent = StubServer.state().getJSONArray("reminders");
        for (int i = 0; i < 3; i++) {
            JSONObject r = sent.getJSONObject(i);
            assertEquals("wed-1 pur-1 Ravi Kumar", r.getString("mintUid") + " " + r.getString("mintPid") + " "
                    + r.getJSONArray("contacts").getJSONObject(0).getString("firstName"));
            dates.add(r.getString("eventDate"));
        }
        // GregorianCalendar uses the default zone, so this is the second entered time converted to
        // UTC.
        assertTrue(dates.contains(utc.format(new GregorianCalendar(2031, 0, 11, 9, 30).getTime())));
        // Three distinct dates show that each reminder got its own time.
        assertEquals(3, dates.size());
        assertEquals("9876543210", StubServer.state().getJSONObject("users").getJSONObject(uid)
                .getJSONArray("contacts").getJSONObject(0).getString("phoneNo"));
        // Three local rows for this card, each with a payment id starting "pay_" and sch "1".
        assertEquals(3, count("SELECT COUNT(*) FROM Reminder WHERE mintUid = ? AND mintPid = ? AND payId LIKE ? AND sch = ?",
                "wed-1", "pur-1", "pay_%", "1"));
        // The guest is stored once even though three reminders use it.
        assertEquals(1, count("SELECT COUNT(*) FROM RemContacts WHERE phNum = ?", "9876543210"));
    }

    @Test
    public void notPaidSavesAndSendsNothing() throws Exception {
        ReminderPaymentActivity a = start(2);   // a countdown: guests, then payment
        pickGuest(a);
        assertTrue(a.findViewById(R.id.proceed).isEnabled());
        // Counted after sign-in and guest loading, so only requests made by checkout and payment
        // are counted below.
        int before = StubServer.requestCount();
        pay(a, () -> { });
        // No intent carrying "ut" was sent to startService, so nothing was handed over for sync.
        assertNull(serviceStart());
        assertEquals(RazorPayActivity.class.getName(),   // the last screen it started: no design
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Gives any background request time to reach the server before the count is read.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, StubServer.requestCount());   // only the checkout's user lookup
        assertEquals(0, StubServer.state().getJSONArray("reminders").length());
        assertEquals(0, count("SELECT COUNT(*) FROM Reminder WHERE mintUid = ?", "wed-1"));
    }

    /** The host: a running ReminderService, whose binder a binding of it hands out. */
    private void runService() {
        // create() only; each call replaces the field with a new instance.
        service = Robolectric.buildService(ReminderService.class).create();
        Intent bind = new Intent(app, ReminderService.class);
        // Maps the bind intent to this instance's binder, so a later bindService connects here;
        // calling it again after a restart points the binding at the new instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    /** Started as PurchaseFragment starts it, once the sign-in has handed it the user's token. */
    private ReminderPaymentActivity start(int remType) throws InterruptedException {
        // Cleared so the wait below only ends once this screen's sign-in work has filled it in.
        SignInActivity.cachedSubscriptions = null;
        Intent intent = new Intent(app, ReminderPaymentActivity.class).putExtra("remType", remType);
        screen = Robolectric.buildActivity(ReminderPaymentActivity.class, intent).setup();
        ReminderPaymentActivity a = screen.get();
        await(() -> SignInActivity.cachedSubscriptions != null);
        return a;
    }

    /** "Pick the guests": the contact screen, its first contact, and its answer back. */
    private static void pickGuest(ReminderPaymentActivity a) throws InterruptedException {
        a.findViewById(R.id.contacts).performClick();
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The guest picker is started for result with request code 3.
        assertEquals(3, pick.requestCode);
        ContactSelector2 selector = Robolectric.buildActivity(ContactSelector2.class, pick.intent).setup().get();
        RecyclerView list = selector.findViewById(R.id.contacts);
        // Contacts load off the main thread; exactly one row is expected, the contact from setUp.
        await(() -> list.getAdapter().getItemCount() == 1);
        list.measure(0, 0);
        // The list must be measured and laid out before a view holder exists for position 0.
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Confirms the selection, which sets the picker's result before it is handed back.
        selector.buttonClick(null);
        shadowOf(a).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /** "Proceed": the checkout screen, paid by netbanking, then what happens meanwhile, and its answer back. */
    private static void pay(ReminderPaymentActivity a, Runnable meanwhile) throws InterruptedException {
        a.findViewById(R.id.proceed).performClick();
        IntentForResult checkout = shadowOf(a).getNextStartedActivityForResult();
        // The checkout is started for result with request code 101.
        assertEquals(101, checkout.requestCode);
        RazorPayActivity pay = Robolectric.buildActivity(RazorPayActivity.class, checkout.intent).setup().get();
        // the methods show once the user's record has filled in her mobile
        await(() -> ((TextView) pay.findViewById(R.id.edt_phone_number)).length() == 10);
        tap(pay, "Netbanking");
        tap(pay, "SBI");
        pay.findViewById(R.id.btn_pay).performClick();
        // The payment answer comes on another thread; the checkout finishes only once it has
        // arrived.
        await(pay::isFinishing);
        // Runs before the result is delivered, so the caller can change the screen's state in
        // between.
        meanwhile.run();
        shadowOf(a).receiveResult(checkout.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    private static void tap(Activity a, String label) {
        // Runs pending layout and view work first so the labels exist.
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        // Lays out the whole window at 1080 by 1920 so child views have sizes and can take clicks.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        assertTrue("no " + label, tapIn(root, label));
    }

    private static boolean tapIn(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            // Clicks the label's parent, not the label itself, and stops the search at the first
            // match.
            return ((View) v.getParent()).performClick();
        }
        if (v instanceof ViewGroup) {
            // Depth-first over children in order, so the first matching label in layout order
            // wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapIn(((ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    /** What the screen handed startService (its bindService is listed among the started services too). */
    private Intent serviceStart() {
        // Bind intents are listed too; only the start intent carries "ut". Null means the screen
        // never started the service.
        for (Intent i : shadowOf(app).getAllStartedServices()) if (i.hasExtra("ut")) return i;
        return null;
    }

    private long count(String sql, String... args) {
        // Returns the first column of the first row, which for these COUNT(*) queries is the row
        // count.
        return DatabaseUtils.longForQuery(DatabaseHelper.getInstance(app).getReadableDatabase(), sql, args);
    }

    /** Runs main-looper work until the condition holds (the sign-in, contacts and sync use other threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 25 ms apart, so about 5 seconds, idling the looper on each try so
        // main-thread callbacks run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a timeout fails the test instead of passing
        // unnoticed.
        assertTrue(condition.getAsBoolean());
    }
}
