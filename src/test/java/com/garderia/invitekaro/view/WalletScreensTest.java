/*
 * Drives the wallet screens under Robolectric against StubServer, signed in as a local user whose
 * seeded customer record is given 750 points. BrandsActivity shows the balance, and a category
 * opens RewardsActivity. There a reward's BrandDetailSheet picks a value, and
 * VoucherDialogFragment confirms the redemption through WhatsApp or shows a fallback number. Each
 * next screen is built from the intent the previous one started, and every activity goes through
 * open so that tearDown can close it. waitUntil alternates idling the main looper with real sleeps
 * because the wallet calls finish on background threads.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.CurrencyConverter;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.TaskExecutor;
import com.garderia.invitekaro.WalletManager;
import com.garderia.invitekaro.view.sheets.BrandDetailSheet;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The wallet screen, rewards of a category, redemption through WhatsApp, voucher history. */
@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {

    /**
     * Controllers of the activities opened in this test, in order, each paused, stopped and
     * destroyed in tearDown.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private BrandsActivity brands;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        // her seeded wallet holds no points: 750 for the rewards
        StubServer.put("customers", "[" + StubServer.state().getJSONArray("customers").getJSONObject(0).put("points", 750) + "]");
        FirebaseAuth.getInstance().signInLocalUser("Meera", "meera@example.com");
        brands = open(BrandsActivity.class, null);
    }

    /** Started the way the host starts it; stopped after the test, so its wallet listener goes. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
        FirebaseAuth.getInstance().signOut();
    }

    static void waitUntil(String what, BooleanSupplier done) {
        // Allows up to 400 rounds of 25 ms, about 10 seconds. The assertion message names the
        // condition that never came true.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(25); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static View item(Activity activity, View root, int position) {
        RecyclerView list = (RecyclerView) root;
        // A row's holder stays null until the row is bound and laid out.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // The started intent must target the expected class, and the next screen is built from it,
        // so it gets the app's own extras.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return open(type, started);
    }

    private void waitForBalance() {
        // The text matches only once the 750-point balance has been loaded and formatted through
        // CurrencyConverter.
        String shown = brands.getString(R.string.wallet_balance, CurrencyConverter.formatPrice(brands, 750, true));
        TextView balance = brands.findViewById(R.id.wtext);
        waitUntil("balance shown", () -> shown.equals(balance.getText().toString()));
    }

    /** Picks the value at index in the first reward's sheet and confirms it. */
    private RewardsActivity redeem(int index) {
        waitForBalance();
        AtomicBoolean balanceLoaded = new AtomicBoolean();
        // A temporary listener on the shared WalletManager notes when the balance response arrives
        // and ignores everything else.
        WalletManager.ResponseListener balance = new WalletManager.ResponseListener() {
            @Override public void onConnectionChanged(boolean success, boolean connected) { }
            @Override public void onResult(int type, String id, int code, String response) {
                if (type == 31) balanceLoaded.set(true);   // the wallet balance, as RewardsActivity reads it
            }
            @Override public void onError(int type, String id, int code, String message) { }
            @Override public void onException(int type, String id, Exception e, String message) { }
        };
        WalletManager.getInstance().addResponseListener(balance);
        item(brands, brands.findViewById(R.id.grid), 0).performClick();
        RewardsActivity rewards = next(brands, RewardsActivity.class);
        waitUntil("rewards' balance", balanceLoaded::get);
        // the wallet's calls run one at a time: this one runs once the balance call has reached every listener
        AtomicBoolean handedOn = new AtomicBoolean();
        TaskExecutor.enqueue(new TaskExecutor.DelayedTask("wallet", 0, "wallet") {
            @Override public void doWork() { handedOn.set(true); }
        });
        waitUntil("balance handed to RewardsActivity", handedOn::get);
        // Removed here so it does not stay registered on the singleton after this redemption.
        WalletManager.getInstance().removeResponseListener(balance);
        shadowOf(Looper.getMainLooper()).idle();
        // The first reward's select button opens BrandDetailSheet, found by its class name tag.
        item(rewards, rewards.findViewById(R.id.grid), 0).findViewById(R.id.select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BrandDetailSheet sheet = (BrandDetailSheet) rewards.getSupportFragmentManager()
                .findFragmentByTag(BrandDetailSheet.class.getName());
        View view = sheet.getView();
        // The sheet repeats the balance, which shows it received 750 before a value is picked.
        assertEquals(brands.getString(R.string.wallet_balance, CurrencyConverter.formatPrice(brands, 750, true)),
                ((TextView) view.findViewById(R.id.wallet_balance)).getText().toString());
        // index picks the value in the sheet's grid, where 1 is 500 and 2 is 1000 according to the
        // callers.
        item(rewards, view.findViewById(R.id.grid), index).performClick();
        view.findViewById(R.id.done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return rewards;
    }

    private static AlertDialog dialog(FragmentActivity activity) {
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(VoucherDialogFragment.class.getName());
        assertNotNull(shown);
        // Fails if the voucher dialog fragment is not shown, and otherwise returns its AlertDialog
        // so its buttons and message can be used directly.
        return (AlertDialog) shown.getDialog();
    }

    @Test
    public void confirmedDenominationAsksForRedemptionOnWhatsApp() throws Exception {
        Intent whatsApp = new Intent().setPackage("com.whatsapp");
        // Registering a WhatsApp activity with an https VIEW filter lets the redemption intent
        // resolve, so it is started.
        shadowOf(brands.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.whatsapp", "com.whatsapp.Main"));
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);   // an Intent without action needs a filter with one
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(brands.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.whatsapp", "com.whatsapp.Main"), filter);

        RewardsActivity rewards = redeem(1);   // 500 of a balance of 750
        // The positive button confirms the voucher, and the started intent's text is built from
        // the brand, the 500 value and the signed-in user's uid.
        dialog(rewards).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(rewards).getNextStartedActivity();
        assertEquals(whatsApp.getPackage(), started.getPackage());
        Uri uri = started.getData();
        assertEquals("api.whatsapp.com", uri.getHost());
        String uid = FirebaseAuth.getInstance().g().u1();
        assertEquals(rewards.getString(R.string.whats_app_voucher_text, "Aurum Jewels", 500, uid), uri.getQueryParameter("text"));
    }

    @Test
    public void withoutWhatsAppTheNumberIsShownAndTooLargeAValueIsRefused() {
        RewardsActivity rewards = redeem(1);
        dialog(rewards).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no WhatsApp activity registered nothing starts, and the same dialog shows the
        // fallback text with the number instead.
        assertEquals(null, shadowOf(rewards).getNextStartedActivity());
        TextView message = dialog(rewards).findViewById(android.R.id.message);
        assertEquals(rewards.getString(R.string.no_whatsapp_fallback_text, "+910000000000"), message.getText().toString());

        // The positive button is pressed again before the sheet is reopened for a second, larger
        // value.
        dialog(rewards).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        item(rewards, rewards.findViewById(R.id.grid), 0).findViewById(R.id.select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((BrandDetailSheet) rewards.getSupportFragmentManager()
                .findFragmentByTag(BrandDetailSheet.class.getName())).getView();
        item(rewards, view.findViewById(R.id.grid), 2).performClick();   // 1000 > 750
        view.findViewById(R.id.done).performClick();
        // 1000 exceeds the 750 balance, so confirming ends in the insufficient_balance toast.
        assertEquals(rewards.getString(R.string.insufficient_balance), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voucherHistoryListsTheUsersGifts() {
        waitForBalance();
        brands.findViewById(R.id.vouchers).performClick();
        VoucherHistoryActivity history = next(brands, VoucherHistoryActivity.class);
        // The history screen is opened with the signed-in customer's id as vCustId.
        assertEquals("cust-meera", history.getIntent().getStringExtra("vCustId"));
        RecyclerView list = history.findViewById(R.id.list);
        waitUntil("2 vouchers", () -> list.getAdapter().getItemCount() == 2);
        View row = item(history, list, 0);
        assertEquals("Aurum Jewels", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("AJ48217730", ((TextView) row.findViewById(R.id.code)).getText().toString());
        // The progress view is hidden once the list holds its two vouchers.
        assertEquals(View.GONE, history.findViewById(R.id.progress).getVisibility());
    }
}
