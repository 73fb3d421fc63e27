/*
 * Runs MainActivity2 against StubServer with a fresh card loader and no signed-in user before each
 * test. The tests check the tabs chosen from extras and view links, a card opened from a mintUid
 * extra, a deferred app link or a push notification, the update notice decided by the published
 * version code, and the deal-of-the-day list. launch() sets the class on any intent, runs the
 * whole lifecycle and idles the main looper. awaitMain polls for results loaded off the main
 * thread. tearDown waits until AsyncTask's pool is idle, so no late result lands in the next test.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.awaitMain;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.applinks.AppLinkData;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.service.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;


import stubs.server.StubServer;

/** The main screen, its tabs and tiles, deep links, the update notice and push. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Clears server state left by earlier tests, such as the version published in
        // publishVersion.
        StubServer.reset();
        com.garderia.invitekaro.Cards.freshLoader();
        // nobody signed in by an earlier test: the tab opened on would sign in and bind CardService, hosted here by no one
        com.google.firebase.auth.FirebaseAuth.getInstance().signOut();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted up front so launches do not stop at the permission request; the first test
        // revokes storage to see that request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        // Without clearing it, a deferred link set in one test would open a card in every later
        // launch.
        AppLinkData.setDeferredTargetUri(null);
        // the next test starts on this main looper: the loads of this one post their results here
        awaitMain(() -> ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
    }

    @Test
    public void launchShowsFiveTabsAndTheHomeTiles_weddingTileOpensDiscoverOnWedding() {
        MainActivity2 a = launch(new Intent());
        ViewPager pager = a.findViewById(R.id.view_pager);
        // The main pager has five pages and five bottom-bar entries, and it starts on page 0.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.bottom_navigation_view_linear)).getChildCount());
        View wedding = a.findViewById(R.id.wedding);
        assertNotNull(wedding);
        assertNotNull(a.findViewById(R.id.countdown));

        wedding.performClick();
        assertEquals(1, pager.getCurrentItem());
        ViewPager categories = a.findViewById(R.id.viewpager);
        // The category pager fills asynchronously: wait for a non-empty adapter, then for the
        // current page title to be "wedding".
        awaitMain(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 0);
        awaitMain(() -> "wedding".equals(categories.getAdapter().getPageTitle(categories.getCurrentItem())));
        // dotd, app_transition, stickers and "thank you" are not category tabs
        assertEquals(3, categories.getAdapter().getCount());
        a.findViewById(R.id.countdown).performClick();
        assertEquals(com.garderia.invitekaro.onboarding.CountDownTute.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // storage refused in the system's dialog at the start closes the app
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = launch(new Intent());
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        // Request code 1 with a denied result finishes the activity.
        a.onRequestPermissionsResult(1, asked, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    @Test
    public void launchPositionFlagAndDataUriSelectTheTab() {
        for (int pos = 0; pos < 5; pos++) {
            // Each launch_pos from 0 to 4 selects that tab.
            assertEquals(pos, tab(launch(new Intent().putExtra("launch_pos", pos))));
        }
        // FL true wins over launch_pos 4 and opens tab 2.
        assertEquals(2, tab(launch(new Intent().putExtra("launch_pos", 4).putExtra("FL", true))));
        assertEquals(2, tab(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardshop.example/page/dotd")))));
        assertEquals(4, tab(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardshop.example/page/purchased")))));
        // A view link to an unknown page falls back to tab 0.
        assertEquals(0, tab(launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardshop.example/page/nothing")))));
    }

    @Test
    public void mintUidExtraOrDeferredLinkOpensTheCard() {
        MainActivity2 a = launch(new Intent().putExtra("mintUid", "wed-1"));
        // A mintUid extra starts CardTemplateActivity during launch, so it is the next started
        // activity.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CardTemplateActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("wed-1", started.getStringExtra("mintUid"));

        AppLinkData.setDeferredTargetUri(Uri.parse("https://cardshop.example/mintUid/bday-1"));
        a = launch(new Intent());
        // The deferred link resolves later, so nextCard polls for the card screen.
        started = nextCard(a);
        assertEquals("bday-1", started.getStringExtra("mintUid"));

        // Recreated, as on rotation, the screen does not open the card a second time.
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class).putExtra("mintUid", "wed-1")).setup();
        assertEquals("wed-1", nextCard(c.get()).getStringExtra("mintUid"));
        // Recreation keeps the mintUid extra, yet the card must not start again.
        c.recreate();
        shadowOf(getMainLooper()).idle();
        // Drains every activity started after recreation and checks that none is
        // CardTemplateActivity.
        for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(c.get(), CardTemplateActivity.class), i.getComponent());
        }
    }

    @Test
    public void updateNoticeOnlyForAHigherVersionCode() throws Exception {
        publishVersion(88);
        MainActivity2 a = launch(new Intent());
        // A published version code of 88 shows the update request.
        awaitMain(() -> findText(a.getWindow().getDecorView(), a.getString(R.string.app_update_request)) != null);

        publishVersion(87);
        MainActivity2 b = launch(new Intent());
        // Waiting 1500 ms gives the version check time to answer before asserting the notice is
        // absent for 87.
        idleFor(1500);
        assertNull(findText(b.getWindow().getDecorView(), b.getString(R.string.app_update_request)));
    }

    @Test
    public void pushMessageWithMintUidPostsANotificationThatOpensTheCard() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "New card");
        message.putString("gcm.notification.body", "A new wedding card");
        message.putString("mintUid", "wed-1");
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // A push with a mintUid posts a notification whose content intent opens MainActivity2 with
        // that id.
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New card", shadowOf(n).getContentTitle().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity2.class.getName(), open.getComponent().getClassName());
        assertEquals("wed-1", open.getStringExtra("mintUid"));
        // MainActivity2 started with it goes on to the card
        assertEquals("wed-1", shadowOf(launch(open)).getNextStartedActivity().getStringExtra("mintUid"));

        // A second push before the first is tapped: its notification opens the newer card.
        message.putString("mintUid", "bday-1");
        service.onMessageReceived(new RemoteMessage(message));
        // After the second push, the notification at index 0 carries the newer id.
        n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("bday-1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mintUid"));
    }

    @Test
    public void dealOfTheDayListsTheDotdTemplates() {
        MainActivity2 a = launch(new Intent().putExtra("launch_pos", 2));
        // Takes page 2, the deals page, from the main pager's adapter.
        Fragment deals = ((androidx.fragment.app.FragmentPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter()).getItem(2);
        RecyclerView list = deals.getView().findViewById(R.id.cards_rv);
        // The list loads asynchronously, so the count is read only after it is non-empty.
        awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(a.getString(R.string.deal_of_the_day), ((TextView) a.findViewById(R.id.title)).getText().toString());
    }

    private static void publishVersion(int code) throws Exception {
        // Reads the server's whole "files" map, sets the app.json entry's AppInfo.version_code,
        // and writes the map back in one put.
        org.json.JSONObject files = StubServer.state().getJSONObject("files");
        files.put("lib.cardshop.example/app.json", new org.json.JSONObject().put("AppInfo", new org.json.JSONObject().put("version_code", code)));
        StubServer.put("files", files.toString());
    }

    private static MainActivity2 launch(Intent intent) {
        // Setting the class here lets bare, extra-only and view intents all open this screen.
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity2.class);
        ActivityController<MainActivity2> c = Robolectric.buildActivity(MainActivity2.class, intent).setup();
        shadowOf(getMainLooper()).idle();
        return c.get();
    }

    private static int tab(MainActivity2 a) {
        return ((ViewPager) a.findViewById(R.id.view_pager)).getCurrentItem();
    }

    private static Intent nextCard(MainActivity2 a) {
        // A one-element array lets the lambda keep a result, since it cannot assign a local
        // variable.
        Intent[] found = new Intent[1];
        awaitMain(() -> {
            Intent i;
            // Each poll drains all started intents and keeps the last CardTemplateActivity one, so
            // screens started before the card are skipped.
            while ((i = shadowOf(a).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(CardTemplateActivity.class.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static TextView findText(View v, String text) {
        // Depth-first search for the first TextView whose whole text equals the given string, or
        // null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void idleFor(long ms) {
        // Runs main-looper work until the wall clock passes the given number of milliseconds.
        long end = System.currentTimeMillis() + ms;
        awaitMain(() -> System.currentTimeMillis() > end);
    }
}
