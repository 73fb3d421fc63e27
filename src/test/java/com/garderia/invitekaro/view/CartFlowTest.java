package com.garderia.invitekaro.view;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.service.CardService;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** J13-J17: favourites, the cart and purchased cards through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartFlowTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        // a fresh start of the app: the loader singleton of an earlier test may hold a load in flight
        java.lang.reflect.Field loader = com.garderia.invitekaro.AppResourceManager.class.getDeclaredField("memoryCache");
        loader.setAccessible(true);
        loader.set(com.garderia.invitekaro.AppResourceManager.getInstance(RuntimeEnvironment.getApplication()), null);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class))
                .setSimCountryIso("in");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().signInLocalUser("Kavya", "kavya@example.com");
        // binding CardService hands the screens the running service's binder, as on a device
        service = Robolectric.buildService(CardService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), CardService.class),
                service.onBind(new Intent()));
    }

    private CardService service;

    @Test
    public void favouritesTabListsTheStandInsFavourites_deleteRemovesIt() throws Exception {
        String uid = FirebaseAuth.getInstance().g().u1();
        StubServer.put("users", new JSONObject().put(uid, new JSONObject().put("userId", uid).put("name", "Kavya")
                .put("email", "kavya@example.com")).toString());
        MainActivity2 a = Robolectric.buildActivity(MainActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class).putExtra("launch_pos", 0)).setup().get();
        JSONObject fav = template("wed-hindu-1").put("userId", uid).put("mintFid", "fav-1").put("mintCart", false);
        StubServer.put("favorites", new JSONArray().put(fav).toString());

        ((androidx.viewpager.widget.ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(3);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        a.findViewById(R.id.delete).performClick();
        Intent update;
        do {
            update = shadowOf(a).getNextStartedService();
        } while (!update.getBooleanExtra("del", false));
        assertEquals(CardService.class.getName(), update.getComponent().getClassName());
        service.onStartCommand(update, 0, 1);
        await(() -> StubServer.state().optJSONArray("favorites").length() == 0);
    }

    @Test
    public void checkoutUnpaidKeepsTheCart_paidUploadsMediaPurchaseAndInvoice() throws Exception {
        String uid = FirebaseAuth.getInstance().g().u1();
        StubServer.put("users", new JSONObject().put(uid, new JSONObject().put("userId", uid).put("name", "Kavya")
                .put("mobile", "9876543210")).toString());
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cip.png");
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        JSONObject item = template("wed-hindu-1").put("userId", uid).put("mintFid", "cart-1").put("mintCart", true)
                .put("account", "shop").put("desc", "Saat Phere");
        item.getJSONObject("card").put("cip", photo.getPath());
        StubServer.put("favorites", new JSONArray().put(item).toString());
        CartActivity2 a = Robolectric.buildActivity(CartActivity2.class, new Intent(RuntimeEnvironment.getApplication(),
                CartActivity2.class).putExtra("fbu", FirebaseAuth.getInstance().g()).putExtra("ut", "tok")).setup().get();
        android.view.ViewGroup cart = a.findViewById(R.id.parent);
        await(() -> cart.getChildCount() == 1);

        pay(a);
        assertEquals(null, purchaseStart());
        assertEquals(1, cart.getChildCount());
        assertEquals(0, StubServer.state().getJSONArray("purchases").length());

        Razorpay.setNextAnswerPaid(true);
        pay(a);
        StubServer.put("users", "{}");   // the server does not know her yet: a 404, then sign-up and retry
        service.onStartCommand(purchaseStart(), 0, 2);
        await(() -> StubServer.state().optJSONArray("invoices").length() == 1);
        JSONObject bought = StubServer.state().getJSONArray("purchases").getJSONObject(0);
        assertEquals("wed-hindu-1", bought.getString("mintUid"));
        assertEquals(true, bought.getJSONObject("card").getString("cip").startsWith("http"));
        assertEquals(true, StubServer.state().getJSONObject("users").has(uid));
        await(() -> android.database.DatabaseUtils.longForQuery(com.garderia.invitekaro.database.DatabaseHelper
                .getInstance(a).getReadableDatabase(), "SELECT COUNT(*) FROM Purchase WHERE purchased = 1", null) == 1);
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(4, main.getIntExtra("launch_pos", 0));
        MainActivity2 tabs = Robolectric.buildActivity(MainActivity2.class, main).setup().get();
        androidx.viewpager.widget.ViewPager pager = tabs.findViewById(R.id.view_pager);
        assertEquals(4, pager.getCurrentItem());
        pager.setCurrentItem(0);   // away and back: the tab's page-selected sign-in starts its loading
        pager.setCurrentItem(4);
        RecyclerView purchased = tabs.findViewById(R.id.cards_rv);
        await(() -> purchased.getAdapter() != null && purchased.getAdapter().getItemCount() == 1);
    }

    @Test
    public void cartPricesWithDealOfTheDayAndCashback_aVoucherLowersTheTotal() throws Exception {
        String uid = FirebaseAuth.getInstance().g().u1();
        StubServer.put("users", new JSONObject().put(uid, new JSONObject().put("userId", uid)).toString());
        JSONObject item = template("wed-hindu-1").put("userId", uid).put("mintFid", "cart-2").put("mintCart", true)
                .put("account", "shop").put("desc", "Saat Phere");
        item.getJSONObject("card").put("dotd", true).put("discount", 20)
                .put("date", com.garderia.invitekaro.AppUtils.formatCurrentDate("dd/MM/yyyy"));
        StubServer.put("favorites", new JSONArray().put(item).toString());
        CartActivity2 a = Robolectric.buildActivity(CartActivity2.class, new Intent(RuntimeEnvironment.getApplication(),
                CartActivity2.class).putExtra("fbu", FirebaseAuth.getInstance().g()).putExtra("ut", "tok")).setup().get();
        android.view.ViewGroup cart = a.findViewById(R.id.parent);
        await(() -> cart.getChildCount() == 1);
        // 299: dotd 20% (59.8) + CB.json wedding 10% (29.9) off, 5% (14.95) cashback
        await(() -> price(a, 299 - 90).equals(text(a, R.id.toPayTotal)));
        assertEquals(price(a, 90), text(a, R.id.offerDiscount));
        assertEquals(price(a, 15), text(a, R.id.cashback));

        a.findViewById(R.id.applyVoucher).performClick();
        shadowOf(getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((VoucherDialogFragment) a
                .getSupportFragmentManager().findFragmentByTag(VoucherDialogFragment.class.getName())).getDialog();
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("GIFT100");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> price(a, 299 - 100).equals(text(a, R.id.toPayTotal)));
        assertEquals(price(a, 0), text(a, R.id.cashback));
    }

    private static String price(android.content.Context c, int inr) {
        return com.garderia.invitekaro.CurrencyConverter.formatPrice(c, inr, true);
    }

    private static String text(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    private static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** "Checkout": the checkout screen, paid by netbanking, and its answer back. */
    private static void pay(android.app.Activity a) {
        a.findViewById(R.id.checkout).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult checkout = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, checkout.requestCode);
        RazorPayActivity pay = Robolectric.buildActivity(RazorPayActivity.class, checkout.intent).setup().get();
        await(() -> ((android.widget.TextView) pay.findViewById(R.id.edt_phone_number)).length() == 10);
        tap(pay, "Netbanking");
        tap(pay, "SBI");
        pay.findViewById(R.id.btn_pay).performClick();
        await(pay::isFinishing);
        shadowOf(a).receiveResult(checkout.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    private static void tap(android.app.Activity a, String label) {
        shadowOf(getMainLooper()).idle();
        android.view.View root = a.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        assertEquals("tap " + label, true, tapIn(root, label));
    }

    private static boolean tapIn(android.view.View v, String label) {
        if (v instanceof android.widget.TextView && label.contentEquals(((android.widget.TextView) v).getText())) {
            return ((android.view.View) v.getParent()).performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                if (tapIn(((android.view.ViewGroup) v).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    /** The purchase upload the screen handed startService, if any. */
    private static Intent purchaseStart() {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (i.hasExtra("inv")) return i;
        }
        return null;
    }

    @After
    public void tearDown() {
        Razorpay.setNextAnswerPaid(false);
    }

    private static JSONObject template(String mintUid) throws Exception {
        JSONArray templates = StubServer.state().getJSONArray("templates");
        for (int i = 0; i < templates.length(); i++) {
            if (mintUid.equals(templates.getJSONObject(i).getString("mintUid"))) return templates.getJSONObject(i);
        }
        throw new AssertionError(mintUid);
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
