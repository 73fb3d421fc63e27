/*
 * Checks AboutActivity's list: seven rows with fixed view types, the texts of the first and last
 * rows, and the intent each clickable part starts. A browser activity for https is registered
 * first, so the rows' resolveActivity check finds a handler. The list is then measured and laid
 * out by hand, which lets every holder be looked up by position. The four link rows open VIEW
 * intents with their URL strings, the first row opens the website and the store page, and the last
 * row shares the app and opens mail through choosers.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void rowsShownAndEachOpensItsTarget() {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // A browser for https links, so the rows' resolveActivity check finds one.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, filter);
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        RecyclerView list = activity.findViewById(R.id.about_list);
        // Without a measure and layout pass the RecyclerView creates no holders, and
        // findViewHolderForAdapterPosition returns null. A 20000 px height fits all seven rows at
        // once, so none is left unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        // Expected view type for each position: type 1 at the top, one type 4 row, four type 3
        // link rows at positions 2 to 5, and type 2 at the end.
        int[] types = {1, 4, 3, 3, 3, 3, 2};
        assertEquals(types.length, list.getAdapter().getItemCount());
        View[] rows = new View[types.length];
        for (int i = 0; i < types.length; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            assertEquals(types[i], holder.getItemViewType());
            rows[i] = holder.itemView;
        }
        assertEquals(activity.getString(R.string.about_invitekaro), text(rows[0], R.id.first_text));
        assertEquals(activity.getString(R.string.rate), text(rows[0], R.id.second_text));
        assertEquals(activity.getString(R.string.share), text(rows[6], R.id.first_text));
        assertEquals(activity.getString(R.string.contact_us), text(rows[6], R.id.second_text));

        // Each pair is a title string and the URL string it should open, in the order of rows 2 to
        // 5.
        int[][] links = {{R.string.dc_title, R.string.dc_url}, {R.string.zee_title, R.string.zee_url},
                {R.string.bw_title, R.string.bw_url}, {R.string.aa_title, R.string.aa_url}};
        for (int i = 0; i < links.length; i++) {
            assertEquals(activity.getString(links[i][0]), text(rows[2 + i], R.id.title));
            rows[2 + i].performClick();
            // getNextStartedActivity removes the intent it returns, so each click's intent is
            // checked once and the next loop pass sees only its own.
            Intent started = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(activity.getString(links[i][1]), started.getDataString());
        }

        rows[0].findViewById(R.id.first).performClick();
        // The website address is compared as a literal, not read from a string resource like the
        // link rows.
        assertEquals("https://www.cardstudio.example/", shadow.getNextStartedActivity().getDataString());
        rows[0].findViewById(R.id.second).performClick();
        // The rate button targets the store page for this app's own package name.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadow.getNextStartedActivity().getDataString());

        rows[6].findViewById(R.id.first).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, so the checks are made on that
        // inner intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with this app's id parameter, so the message points at this
        // package.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));
        rows[6].findViewById(R.id.second).performClick();
        // Contact also goes through a chooser, and its inner intent is a SENDTO with a mailto URI.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@cardstudio.example", mail.getDataString());
    }

    /**
     * Looks the id up inside the given row only, so rows that reuse first_text and second_text do
     * not mix.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
