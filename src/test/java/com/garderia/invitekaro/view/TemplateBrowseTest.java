/*
 * Exercises the template browsing screens under Robolectric against StubServer. The first test
 * covers TYCActivity's paged card grid with pull-to-refresh, price details and the brands sheet.
 * The other two cover CardTemplateActivity's preview, opened by uid extra or by a link, with
 * variant tabs, a video download and the step to the form. Loads run on background threads and
 * post their results to the paused main looper. For that reason await and settle alternate idling
 * the looper with real sleeps. The class qualifiers fix a 400 by 320 dp screen, on which the
 * scroll distances and visible-row checks depend.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.sheets.BrandsDisplaySheet;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StubServer;

/** Browsing a category grid (on the thank-you screen) and previewing a template, over the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h320dp")
public class TemplateBrowseTest {

    @Before
    public void setUp() {
        StubServer.start();
        StubServer.reset();
        // Storage permission and a mounted external state are needed because the preview writes
        // its downloaded video to a temp file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host's media player plays whatever it is given (the music and the preview video)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void thankYouGrid_fillsFromTheServer_pagesOnScroll_tapOpensThePreview() {
        // With two cards per page the first load shows 2. The scroll then asks for the next page,
        // and the count of 3 means it added one card.
        StubServer.put("pageSize", "2");
        TYCActivity activity = Robolectric.buildActivity(TYCActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.cards_rv);
        await(() -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() > 0);
        PullToRefreshView refresh = activity.findViewById(R.id.pull_to_refresh);
        // Index 1 assumes the spinner is the second child of PullToRefreshView; it must be hidden
        // while nothing is being refreshed.
        View spinner = refresh.getChildAt(1);   // the pull's spinner, in front of the grid
        assertEquals(View.GONE, spinner.getVisibility());

        grid.scrollBy(0, 200);
        await(() -> grid.getAdapter().getItemCount() == 3);

        // Each position is scrolled into view and laid out before its holder is read, because
        // findViewHolderForAdapterPosition returns null for rows that are not attached.
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            grid.scrollToPosition(i);
            idle();
            shown[i] = ((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.price)).getText().toString();
        }
        // The first and third cards come from different pages, and their prices contain 39 and 49
        // respectively.
        assertTrue(shown[0], shown[0].contains("39"));
        assertTrue(shown[2], shown[2].contains("49"));

        // a pull at the top of the grid reloads the group from its first page
        grid.scrollToPosition(0);
        idle();
        int before = StubServer.requestCount();
        // All four events share one down time. They start at y 10 and move to 200 and then 300 at
        // x 100, a 290 px drag down from the top of the grid.
        long t = SystemClock.uptimeMillis();
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 300},
                {MotionEvent.ACTION_UP, 300}}) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], 100, e[1], 0));
        }
        // The spinner shows as soon as the finger lifts. The await then needs it hidden and the
        // count back to 2, meaning only the first page was reloaded.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        await(() -> spinner.getVisibility() == View.GONE && grid.getAdapter().getItemCount() == 2);
        assertTrue(StubServer.requestCount() > before);

        // the arrow shows a card's price details; cashback opens the brands sheet
        RecyclerView.ViewHolder first = grid.findViewHolderForAdapterPosition(0);
        // The indicator arrow reveals the cb_val row, and cb then opens the sheet.
        first.itemView.findViewById(R.id.indicator).performClick();
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.cb_val).getVisibility());
        first.itemView.findViewById(R.id.cb).performClick();
        idle();
        // The grid fragment is tagged with the activity's class name, and the sheet lives in that
        // fragment's child manager, not the activity's.
        Fragment grid0 = activity.getSupportFragmentManager().findFragmentByTag(TYCActivity.class.getName());
        assertTrue(grid0.getChildFragmentManager().findFragmentByTag(BrandsDisplaySheet.class.getName()).isAdded());

        first.itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardTemplateActivity.class.getName(), started.getComponent().getClassName());
        // mintUid is a static on CardActivity set by the tap, so the first card's uid shows the
        // grid's ordering.
        assertEquals("newest first", "ty-friends-1", CardActivity.mintUid);
    }

    @Test
    public void preview_byMintUid_loadsTemplateVariantTabsAndVideo_nextOpensTheForm() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardTemplateActivity.class).putExtra("mintUid", "wed-chr-1");
        CardTemplateActivity activity = Robolectric.buildActivity(CardTemplateActivity.class, intent).setup().get();
        // The card loads asynchronously, so the test waits for the static mintUid before reading
        // the static card JSON.
        await(() -> "wed-chr-1".equals(CardActivity.mintUid));
        assertEquals("White Chapel", CardActivity.getCardJson().getString("title"));

        // the "indian" groups become the variant tabs, in reverse order, and the first tab's cards fill its strip
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0);
        // The tabs are the children of tab_layout's first child. The wait needs two tabs and a
        // first-page strip holding one card.
        await(() -> tabs.getChildCount() == 2 && strip(activity) != null && strip(activity).getAdapter().getItemCount() == 1);
        assertArrayEquals(new String[]{"CLASSIC", "FESTIVE"},
                new String[]{((TextView) tabs.getChildAt(0)).getText().toString(), ((TextView) tabs.getChildAt(1)).getText().toString()});

        // the template's video replaces the bundled one once downloaded
        File video = new FileStorage(activity).getTempFile("cp.mp4");
        // The temp file is empty or absent until the download writes it, and is then compared byte
        // for byte with the server's clip.
        await(() -> video.length() > 0);
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/clip.mp4").toPath()), Files.readAllBytes(video.toPath()));

        // a tap on a variant reloads the card
        await(() -> strip(activity).getChildCount() == 1);
        strip(activity).getChildAt(0).performClick();
        // Tapping the strip's only card reloads the preview with that variant's uid.
        assertEquals("ind-classic-1", CardActivity.mintUid);

        activity.findViewById(R.id.next).performClick();
        assertEquals(FormActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void preview_unknownUidFromALink_loadsNothing() {
        int before = StubServer.requestCount();
        // The uid arrives as a VIEW link instead of the mintUid extra, and the server has no card
        // for it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardshop.example/template/no-such-card"));
        link.setClass(RuntimeEnvironment.getApplication(), CardTemplateActivity.class);
        CardTemplateActivity activity = Robolectric.buildActivity(CardTemplateActivity.class, link).setup().get();
        // Waits for the request to go out, then settle lets the answer's posted result run, so the
        // checks see the final state.
        await(() -> StubServer.requestCount() > before);
        settle();

        // mintUid is static and not reset between tests, so this checks only that it was not set
        // to the unknown uid.
        assertNotEquals("no-such-card", CardActivity.mintUid);
        assertEquals("no video download", 0, new FileStorage(activity).getTempFile("cp.mp4").length());
        assertEquals("no variant tabs", 0, ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(0)).getChildCount());
    }

    /** The strip of cards on the variant pager's first page. */
    private static RecyclerView strip(CardTemplateActivity activity) {
        ViewGroup pager = activity.findViewById(R.id.viewpager);
        // The pager keeps neighbouring pages as children, and the one whose left edge is 0 is the
        // first page. null is returned until it is attached, which the waits at the call sites
        // allow for.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof RecyclerView && pager.getChildAt(i).getLeft() == 0)
                return (RecyclerView) pager.getChildAt(i);
        }
        return null;
    }

    /** Gives the answered request's task time to post its result, and runs it. */
    private static void settle() {
        // Twenty fixed rounds of 50 ms looper time plus 20 ms real sleep, with no condition to
        // stop early.
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle() {
        // idleFor also moves the paused looper's clock 50 ms forward, so delayed posts that fall
        // due in that window run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs main-looper work, moving its clock on, while background threads (AsyncTask pool) do theirs. */
    private static void await(BooleanSupplier done) {
        // Ten seconds of wall-clock time before the wait fails.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
