/*
 * Exercises the favourites, cart, checkout and purchased-card flows against StubServer, with a
 * fresh card loader, a new DatabaseHelper singleton and a bound CardService for each test. Screens
 * start CardService only through intents. Each test picks those intents out of the recorded
 * starts, hands them to the single service instance through onStartCommand, and then waits for the
 * server state or the local Purchase table to change. Razorpay answers unpaid unless a test sets
 * it, and tearDown restores that. Helpers find views by text or predicate, tap them, and drive the
 * payment screen.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.awaitMain;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.database.DatabaseHelper;
import com.garderia.invitekaro.model.Invoice;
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


import stubs.server.StubServer;

/** Favourites, the cart and purchased cards through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CartFlowTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Reset after start, so every test begins from the same server data, including the
        // templates array that template() reads.
        StubServer.reset();
        com.garderia.invitekaro.Cards.freshLoader();
        // Clearing the static singleton field makes the next getInstance build a helper for this
        // test's application, instead of reusing one bound to an earlier test's context and
        // database.
        java.lang.reflect.Field db = DatabaseHelper.class.getDeclaredField("instance");   // and its own database
        db.setAccessible(true);
        db.set(null, null);
        // Sets the SIM country ISO code to India for the screens that read it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.telephony.TelephonyManager.class))
                .setSimCountryIso("in");
        // Mounted external storage and the write permission are both set up before any screen or
        // the service touches files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FirebaseAuth.getInstance().signInLocalUser("Kavya", "kavya@example.com");
        // binding CardService hands the screens the running service's binder, as on a device
        service = Robolectric.buildService(CardService.class).create().get();
        // Robolectric returns this binder whenever CardService is bound, so the screens reach the
        // same instance whose onStartCommand the tests call directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), CardService.class),
                service.onBind(new Intent()));
    }

    /**
     * A new instance is created in every setUp, so service state does not carry over between
     * tests.
     */
    private CardService service;

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp")   // the slider's middle is nearer the second card
    public void theCardFromThePreviewIsListedInTheFavouritesTab_itsCartOptionOpensTheCart_deleteRemovesIt() throws Exception {
        String uid = knownUser();
        com.garderia.invitekaro.Cards.open("wed-hindu-1");
        DesignPreviewActivity2 preview = Robolectric.buildActivity(DesignPreviewActivity2.class).setup().get();
        // The favourite option starts a CardService upload. The test runs it itself with start id
        // 1 and then waits for one favourite on the server.
        previewOption(preview, R.id.favourite);
        service.onStartCommand(nextUpload(preview), 0, 1);
        awaitMain(() -> StubServer.state().optJSONArray("favorites").length() == 1);
        // The cart option starts two things: an upload flagged mintCart and CartActivity2. After
        // that upload runs, the server holds two favourites entries, the favourite and the cart
        // copy.
        previewOption(preview, R.id.cart);
        Intent toCart = nextUpload(preview);
        assertEquals(true, toCart.getBooleanExtra("mintCart", false));
        assertEquals(CartActivity2.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        service.onStartCommand(toCart, 0, 2);
        awaitMain(() -> StubServer.state().optJSONArray("favorites").length() == 2);
        // A third entry from another template and group is written straight into server state, so
        // the tab has a second real favourite to list.
        StubServer.put("favorites", StubServer.state().getJSONArray("favorites")   // and one of another group
                .put(template("bday-kids-1").put("userId", uid).put("mintFid", "fav-kids")).toString());

        // Launch position 3 opens MainActivity2 on the favourites tab.
        MainActivity2 a = Robolectric.buildActivity(MainActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class).putExtra("launch_pos", 3)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);   // the cart's copy is not a favourite
        // The group title shown in the header belongs to the card that delete acts on. The final
        // check compares it with the group of the card that is kept.
        String header = ((android.widget.TextView) a.findViewById(R.id.tv_title_1)).getText().toString();

        a.findViewById(R.id.delete).performClick();
        Intent update;
        // Other service starts may come first, so this loop skips until it finds the one carrying
        // "del". If no such start exists, getNextStartedService returns null and the loop fails
        // with a NullPointerException.
        do {
            update = shadowOf(a).getNextStartedService();
        } while (!update.getBooleanExtra("del", false));
        assertEquals(CardService.class.getName(), update.getComponent().getClassName());
        service.onStartCommand(update, 0, 3);
        awaitMain(() -> StubServer.state().optJSONArray("favorites").length() == 2);
        JSONArray left = StubServer.state().getJSONArray("favorites");   // the card the header names is gone
        // Skips the cart copy: if entry 0 has mintCart set, entry 1 is the remaining favourite.
        // That kept group and the header group together must be exactly hindu and kids, which
        // shows the deleted card was the one the header named.
        String kept = left.getJSONObject(left.getJSONObject(0).optBoolean("mintCart") ? 1 : 0).getString("group");
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("hindu", "kids")), new java.util.HashSet<>(java.util.Arrays.asList(header, kept)));
    }

    /** The next start of CardService the screen made. */
    private static Intent nextUpload(android.app.Activity a) {
        Intent start;
        // Consumes the started services in order and skips non-CardService starts. When they run
        // out, the null start throws on getComponent.
        do {
            start = shadowOf(a).getNextStartedService();
        } while (!CardService.class.getName().equals(start.getComponent().getClassName()));
        return start;
    }

    private static void previewOption(DesignPreviewActivity2 preview, int id) {
        // The idle after the menu click lets the options sheet attach, so it can be found by its
        // class-name tag. The idle after the option click runs any work the click posted.
        preview.findViewById(R.id.menu).performClick();
        shadowOf(getMainLooper()).idle();
        ((androidx.fragment.app.DialogFragment) preview.getSupportFragmentManager().findFragmentByTag(
                com.garderia.invitekaro.view.sheets.PreviewOptionsSheet.class.getName())).getView().findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void checkoutUnpaidKeepsTheCart_paidUploadsMediaPurchaseAndInvoice() throws Exception {
        String uid = knownUser();
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "cip.png");
        // A file holding only the PNG signature bytes gives the upload a local cip path to send.
        // After the paid upload, that field holds an http URL.
        java.nio.file.Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // mintCart true makes this server favourite show up as the single cart row.
        JSONObject item = template("wed-hindu-1").put("userId", uid).put("mintFid", "cart-1").put("mintCart", true);
        item.getJSONObject("card").put("cip", photo.getPath());
        StubServer.put("favorites", new JSONArray().put(item).toString());
        CartActivity2 a = Robolectric.buildActivity(CartActivity2.class, new Intent(RuntimeEnvironment.getApplication(),
                CartActivity2.class).putExtra("fbu", FirebaseAuth.getInstance().g()).putExtra("ut", "tok")).setup().get();
        android.view.ViewGroup cart = a.findViewById(R.id.parent);
        awaitMain(() -> cart.getChildCount() == 1);

        // Razorpay answers unpaid by default, so no start with "inv" is made, the cart row stays,
        // and the server has no purchases.
        pay(a);
        assertEquals(null, started(i -> i.hasExtra("inv")));
        assertEquals(1, cart.getChildCount());
        assertEquals(0, StubServer.state().getJSONArray("purchases").length());

        Razorpay.setNextAnswerPaid(true);
        pay(a);
        StubServer.put("users", "{}");   // the server does not know her yet: a 404, then sign-up and retry
        // The start carrying "inv" is the purchase and invoice upload. It is run by hand with
        // start id 2.
        service.onStartCommand(started(i -> i.hasExtra("inv")), 0, 2);
        awaitMain(() -> StubServer.state().optJSONArray("invoices").length() == 1);
        JSONObject bought = StubServer.state().getJSONArray("purchases").getJSONObject(0);
        assertEquals("wed-hindu-1", bought.getString("mintUid"));
        assertEquals(true, bought.getJSONObject("card").getString("cip").startsWith("http"));
        // After the user lookup fails, the sign-up leaves the uid in the server's users.
        assertEquals(true, StubServer.state().getJSONObject("users").has(uid));
        // Waits until the local Purchase row is marked synced (purchased = 1).
        awaitMain(() -> purchases(1) == 1);
        // After payment the cart opens MainActivity2 at launch position 4. purchasedTab reuses
        // that exact intent.
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(4, main.getIntExtra("launch_pos", 0));
        RecyclerView purchased = purchasedTab(main).findViewById(R.id.cards_rv);
        awaitMain(() -> purchased.getAdapter() != null && purchased.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aPurchaseLeftPendingInTheDbIsUploadedWhenThePurchasedTabOpens() throws Exception {
        String uid = knownUser();
        // The invoice is saved locally first, so its local id exists when the purchase row is
        // linked to it.
        Invoice invoice = savedInvoice(uid, "CASH");   // the upload that CardService began when the network failed
        db().addPurchase(template("wed-hindu-2").put("userId", uid).put("rzrPayId", "pay_7").put("vCode", ""), invoice.getLocalId());

        RecyclerView purchased = purchasedTab(null).findViewById(R.id.cards_rv);
        // The default of true means only starts that explicitly set IsFav to false match, which is
        // the purchase upload the tab begins.
        awaitMain(() -> started(i -> !i.getBooleanExtra("IsFav", true)) != null);
        service.onStartCommand(started(i -> !i.getBooleanExtra("IsFav", true)), 0, 1);
        awaitMain(() -> purchases(1) == 1);
        // The pending row was synced, not duplicated: one synced and none left at 0.
        assertEquals(0, purchases(0));
        assertEquals("wed-hindu-2", StubServer.state().getJSONArray("purchases").getJSONObject(0).getString("mintUid"));
        awaitMain(() -> purchased.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aCodCardTakesItsCodeByHand_aWrongCodeIsRefused_theRightOneSettlesTheInvoice() throws Exception {
        String uid = knownUser();
        // The server holds purchase pur-9 and a COD invoice inv-9 with status P and code 424242
        // that lists that purchase.
        StubServer.put("purchases", new JSONArray().put(template("wed-hindu-1").put("userId", uid).put("mintPid", "pur-9")).toString());
        StubServer.put("invoices", new JSONArray().put(new JSONObject().put("mintIid", "inv-9").put("userId", uid)
                .put("invoiceType", "COD").put("status", "P").put("code", "424242")
                .put("cards", new JSONArray().put(new JSONObject().put("mintPid", "pur-9")))).toString());
        db().updateInvoiceStatus("inv-9", savedInvoice(uid, "COD"));   // as CardService keeps a COD invoice after its upload

        MainActivity2 tabs = purchasedTab(null);
        RecyclerView purchased = tabs.findViewById(R.id.cards_rv);
        // Waits for the single purchased row with its pending marker visible.
        awaitMain(() -> purchased.getChildCount() == 1 && pending(purchased) == android.view.View.VISIBLE);
        enterCode(tabs, purchased, "inv-9", "111111");
        String refused = tabs.getString(R.string.invalid_qr_code);
        // The wrong code is refused with the invalid-code text somewhere in the window, and the
        // local invoice stays at status 0.
        awaitMain(() -> find(tabs.getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && refused.contentEquals(((android.widget.TextView) v).getText())) != null);
        assertEquals(0, db().getInvoice("inv-9").getStatus());

        enterCode(tabs, purchased, "inv-9", "424242");
        // The right code moves the local invoice to 1, the server invoice to "C", and hides the
        // row's pending marker.
        awaitMain(() -> db().getInvoice("inv-9").getStatus() == 1);
        assertEquals("C", StubServer.state().getJSONArray("invoices").getJSONObject(0).getString("status"));
        awaitMain(() -> pending(purchased) == android.view.View.GONE);
    }

    private static int pending(RecyclerView purchased) {
        return purchased.getChildAt(0).findViewById(R.id.pending).getVisibility();
    }

    /** Tapping the COD card, "enter details manually" in its sheet, and the code form. */
    private static void enterCode(MainActivity2 tabs, RecyclerView purchased, String invoiceId, String code) {
        purchased.getChildAt(0).performClick();
        shadowOf(getMainLooper()).idle();
        // findFragment returns the fragment whose view holds the list. The sheets are shown on its
        // child manager, not on the activity's.
        androidx.fragment.app.FragmentManager sheets = androidx.fragment.app.FragmentManager.findFragment(purchased).getChildFragmentManager();
        tap(((androidx.fragment.app.DialogFragment) sheets.findFragmentByTag(
                com.garderia.invitekaro.view.sheets.OptionDialogSheet.class.getName())).getView(), tabs.getString(R.string.enter_info_manually));
        // Idling lets ManualCodeFragment attach before its form is looked up by tag.
        shadowOf(getMainLooper()).idle();
        android.view.View form = sheets.findFragmentByTag(ManualCodeFragment.class.getName()).getView();
        ((android.widget.EditText) form.findViewById(R.id.invoice_id)).setText(invoiceId);
        ((android.widget.EditText) form.findViewById(R.id.code)).setText(code);
        form.findViewById(R.id.done).performClick();
    }

    /** MainActivity2 on the purchased tab. */
    private static MainActivity2 purchasedTab(Intent main) {
        // Takes the intent from checkout when one is given, otherwise builds a fresh one at launch
        // position 4. It then checks that the pager really landed on that page.
        MainActivity2 tabs = Robolectric.buildActivity(MainActivity2.class, main != null ? main : new Intent(
                RuntimeEnvironment.getApplication(), MainActivity2.class).putExtra("launch_pos", 4)).setup().get();
        assertEquals(4, ((androidx.viewpager.widget.ViewPager) tabs.findViewById(R.id.view_pager)).getCurrentItem());
        return tabs;
    }

    private static Invoice savedInvoice(String uid, String type) {
        Invoice invoice = new Invoice();
        invoice.setUserId(uid);
        invoice.setType(type);
        invoice.setCurrency("INR");
        // An INR invoice of 299 is saved before returning, so callers can read its local id
        // afterwards.
        invoice.setAmount(299);
        db().saveInvoice(invoice);
        return invoice;
    }

    private static DatabaseHelper db() {
        // After setUp clears the field, the first call in a test builds a new helper.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** DB purchases synced (1) or pending (0). */
    private static long purchases(int synced) {
        // Counts Purchase rows by their purchased column. The number is passed as a string
        // selection argument.
        return android.database.DatabaseUtils.longForQuery(db().getReadableDatabase(),
                "SELECT COUNT(*) FROM Purchase WHERE purchased = ?", new String[]{"" + synced});
    }

    /** The signed-in user, known to the server stand-in. */
    private static String knownUser() throws Exception {
        String uid = FirebaseAuth.getInstance().g().u1();
        // Replaces the server's users with only the signed-in uid. Its mobile has ten digits, the
        // length the payment screen's phone field is waited on.
        StubServer.put("users", new JSONObject().put(uid, new JSONObject().put("userId", uid).put("name", "Kavya")
                .put("email", "kavya@example.com").put("mobile", "9876543210")).toString());
        return uid;
    }

    @Test
    public void cartPricesWithDealOfTheDayAndCashback_aVoucherLowersTheTotal() throws Exception {
        String uid = knownUser();
        JSONObject item = template("wed-hindu-1").put("userId", uid).put("mintFid", "cart-2").put("mintCart", true);
        // The card is flagged dotd with discount 20 and dated today, in dd/MM/yyyy.
        item.getJSONObject("card").put("dotd", true).put("discount", 20)
                .put("date", com.garderia.invitekaro.AppUtils.formatCurrentDate("dd/MM/yyyy"));
        StubServer.put("favorites", new JSONArray().put(item).toString());
        CartActivity2 a = Robolectric.buildActivity(CartActivity2.class, new Intent(RuntimeEnvironment.getApplication(),
                CartActivity2.class).putExtra("fbu", FirebaseAuth.getInstance().g()).putExtra("ut", "tok")).setup().get();
        android.view.ViewGroup cart = a.findViewById(R.id.parent);
        awaitMain(() -> cart.getChildCount() == 1);
        // 299: dotd 20% (59.8) + CB.json wedding 10% (29.9) off, 5% (14.95) cashback
        awaitMain(() -> price(a, 299 - 90).equals(text(a, R.id.toPayTotal)));
        assertEquals(price(a, 90), text(a, R.id.offerDiscount));
        assertEquals(price(a, 15), text(a, R.id.cashback));

        // A voucher already redeemed is refused, and the cart's own discount and cashback stay.
        applyVoucher(a, "USED50");
        // The refusal appears as a view tagged cookie_bar, and the totals stay unchanged.
        awaitMain(() -> a.getWindow().getDecorView().findViewWithTag("cookie_bar") != null);
        assertEquals(price(a, 299 - 90), text(a, R.id.toPayTotal));
        assertEquals(price(a, 15), text(a, R.id.cashback));

        applyVoucher(a, "GIFT100");
        // The voucher's 100 takes the place of the 90 off rather than adding to it, giving 199,
        // and cashback drops to zero.
        awaitMain(() -> price(a, 299 - 100).equals(text(a, R.id.toPayTotal)));
        assertEquals(price(a, 0), text(a, R.id.cashback));
    }

    private static void applyVoucher(CartActivity2 a, String code) {
        a.findViewById(R.id.applyVoucher).performClick();
        shadowOf(getMainLooper()).idle();
        // The idle before this lets the dialog fragment show. The first EditText in its window is
        // the code field, and the positive button submits it.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ((VoucherDialogFragment) a
                .getSupportFragmentManager().findFragmentByTag(VoucherDialogFragment.class.getName())).getDialog();
        ((android.widget.EditText) find(dialog.getWindow().getDecorView(), v -> v instanceof android.widget.EditText)).setText(code);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String price(android.content.Context c, int inr) {
        // Formats an integer rupee amount through the app's own formatter, so expected and shown
        // texts match in format.
        return com.garderia.invitekaro.CurrencyConverter.formatPrice(c, inr, true);
    }

    private static String text(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first, checking each parent before its children. Returns the first match or null.
     */
    private static android.view.View find(android.view.View v, java.util.function.Predicate<android.view.View> which) {
        if (which.test(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) v).getChildAt(i), which);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** "Checkout": the checkout screen, paid by netbanking, and its answer back. */
    private static void pay(android.app.Activity a) {
        a.findViewById(R.id.checkout).performClick();
        // Checkout starts RazorPayActivity for result with request code 101. The test builds it
        // from that intent and later feeds its result back.
        org.robolectric.shadows.ShadowActivity.IntentForResult checkout = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(101, checkout.requestCode);
        RazorPayActivity pay = Robolectric.buildActivity(RazorPayActivity.class, checkout.intent).setup().get();
        // Waits for the phone field to be filled with ten characters before choosing netbanking
        // and the bank.
        awaitMain(() -> ((android.widget.TextView) pay.findViewById(R.id.edt_phone_number)).length() == 10);
        tap(pay, "Netbanking");
        tap(pay, "SBI");
        pay.findViewById(R.id.btn_pay).performClick();
        awaitMain(pay::isFinishing);
        // Replays the payment screen's result code and intent into the cart, as the system would
        // when it finishes.
        shadowOf(a).receiveResult(checkout.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    private static void tap(android.app.Activity a, String label) {
        // Idles, then measures and lays out the whole window at 1080x1920, so the views exist and
        // are sized before the text is searched and tapped.
        shadowOf(getMainLooper()).idle();
        android.view.View root = a.getWindow().getDecorView();
        root.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        tap(root, label);
    }

    /** Taps the text's row (or the text itself where it takes the taps). */
    private static void tap(android.view.View root, String label) {
        android.view.View text = find(root, v -> v instanceof android.widget.TextView
                && label.contentEquals(((android.widget.TextView) v).getText()));
        assertEquals("tap " + label, true, text != null);
        (text.hasOnClickListeners() ? text : (android.view.View) text.getParent()).performClick();
    }

    /** The service start a screen handed startService, if any. */
    private static Intent started(java.util.function.Predicate<Intent> which) {
        // Scans every recorded start in order and returns the first match without consuming
        // anything, unlike getNextStartedService. Returns null when none matches.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (which.test(i)) return i;
        }
        return null;
    }

    @After
    public void tearDown() {
        // Sets the next payment back to unpaid, so the next test does not inherit a paid answer.
        Razorpay.setNextAnswerPaid(false);
    }

    private static JSONObject template(String mintUid) throws Exception {
        // Finds a template by its mintUid in the server's templates array and throws an
        // AssertionError naming the id when none matches.
        JSONArray templates = StubServer.state().getJSONArray("templates");
        for (int i = 0; i < templates.length(); i++) {
            if (mintUid.equals(templates.getJSONObject(i).getString("mintUid"))) return templates.getJSONObject(i);
        }
        throw new AssertionError(mintUid);
    }
}
