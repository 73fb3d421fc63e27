/*
 * Robolectric tests for WhatsappContactActivity's support menu. Each test builds the activity,
 * waits on the main looper until StubServer's answer arrives, then reads row texts or taps rows.
 * Checks cover the WhatsApp link that is started, the fallback dialog, and the choices.json cache
 * file. The cache field and the StubServer state are all the tests share, and setUp renews both
 * before each test.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

/** The support menu from choices.json (cached, then refreshed from the stand-in) to WhatsApp. */
@RunWith(RobolectricTestRunner.class)
public class WhatsappContactActivityTest {

    /**
     * Path of choices.json in the app's external cache dir, computed again for each test.
     */
    private File cache;

    @Before
    public void setUp() {
        StubServer.start();
        // Reset follows start, so each test begins from the server's reset state rather than one
        // left by an earlier test's put.
        StubServer.reset();
        cache = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "choices.json");
    }

    @Test
    public void menuFromTheStandInLeadsToAWhatsAppChatWithTheChosenMessage() throws Exception {
        // Registers an activity with a VIEW filter for https links on api.whatsapp.com, so the
        // chat intent resolves; the dialog test skips this and takes the fallback path.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Conversation");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(whatsapp);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        links.addDataAuthority("api.whatsapp.com", null);
        packages.addIntentFilterForActivity(whatsapp, links);

        WhatsappContactActivity screen = Robolectric.buildActivity(WhatsappContactActivity.class).setup().get();
        awaitMain(() -> rows(screen).size() == 2);
        assertEquals(List.of("My order", "Something else"), rows(screen));
        // Both sides are parsed and printed again by JSONObject, so whitespace differences between
        // the served and cached text do not fail the check.
        String served = StubServer.state().getJSONObject("files").getJSONObject("assets.example/choices.json").toString();
        assertEquals(new JSONObject(served).toString(), new JSONObject(read(cache)).toString());

        // Tapping a row that has children replaces the list with those children; back then returns
        // one level up without finishing the activity.
        click(screen, 0);
        assertEquals(List.of("Card not received", "Payment failed"), rows(screen));
        screen.onBackPressed();
        assertEquals(List.of("My order", "Something else"), rows(screen));
        assertFalse(screen.isFinishing());

        click(screen, 0);
        click(screen, 1);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        // The message is URL-encoded, with spaces sent as plus signs.
        assertEquals("https://api.whatsapp.com/send?phone=910000000000&text=My+payment+failed.", chat.getDataString());

        screen.onBackPressed();
        click(screen, 1);   // a leaf without its own message sends the customer-care text
        assertEquals(screen.getString(R.string.whatsapp_customer_cae_text),
                shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("text"));
    }

    @Test
    public void cachedChoicesShowAtOnceWhileTheRefreshOnlyUpdatesTheCache() throws Exception {
        Files.write(cache.toPath(), "{\"subOp\":[{\"op\":\"Cached question\"}]}".getBytes(StandardCharsets.UTF_8));
        WhatsappContactActivity screen = Robolectric.buildActivity(WhatsappContactActivity.class).setup().get();
        assertEquals(List.of("Cached question"), rows(screen));
        awaitMain(() -> read(cache).contains("My order"));
        assertEquals(List.of("Cached question"), rows(screen));
    }

    @Test
    public void withoutWhatsAppADialogGivesTheNumber() throws Exception {
        WhatsappContactActivity screen = Robolectric.buildActivity(WhatsappContactActivity.class).setup().get();
        awaitMain(() -> rows(screen).size() == 2);
        click(screen, 1);
        // Nothing is started because no activity here handles the WhatsApp link.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(VoucherDialogFragment.class.getName());
        assertTrue(dialog.getDialog().isShowing());
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertEquals(screen.getString(R.string.no_whatsapp_fallback_text_cc, "+910000000000"), message.getText().toString());
    }

    @Test
    public void whenTheStandInHasNoChoicesTheMenuStaysEmptyAndNothingIsCached() throws Exception {
        StubServer.put("files", "{}");
        int requests = StubServer.requestCount();
        WhatsappContactActivity screen = Robolectric.buildActivity(WhatsappContactActivity.class).setup().get();
        // The request count rising shows the fetch went out; settle then gives its empty answer
        // time to be handled before the checks.
        awaitMain(() -> StubServer.requestCount() > requests);
        settle();
        assertTrue(rows(screen).isEmpty());
        assertFalse(cache.exists());
    }

    /** Gives the answer time to reach the main thread. */
    private static void settle() {
        // 20 rounds of idling the main looper and sleeping 25 ms, about half a second. The answer
        // is posted from another thread, so a single idle could run before it arrives.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static List<String> rows(WhatsappContactActivity screen) {
        RecyclerView list = screen.findViewById(R.id.grid);
        // The RecyclerView binds no children until it is measured and laid out. The 1080 by 1920
        // size gives it room, and only rows that fit on screen are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    private static void click(WhatsappContactActivity screen, int row) {
        // Lays out the list first so the child at the index exists; the idle afterwards runs the
        // work the click posted.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.grid)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
