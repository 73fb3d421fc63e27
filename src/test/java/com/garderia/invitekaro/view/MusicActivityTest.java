/*
 * Starts MusicActivity against a reset StubServer and waits until the first group of its
 * ExpandableListView holds the server's two songs. It then expands that group and taps two songs
 * by title. The activity must return RESULT_OK with the last tapped song as the pick, and only one
 * of the two songs may stay selected.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.Attachment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import stubs.server.StubServer;

/** The music picker: library songs from the server stand-in, the tapped song handed back. */
@RunWith(RobolectricTestRunner.class)
public class MusicActivityTest {

    @Test
    public void libraryGroupListsTheServersSongs_andTheTappedOneIsThePick() {
        StubServer.start();
        StubServer.reset();
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.exp_lv);
        // The songs load off the main thread; group 0 is the library group, which must reach 2
        // children.
        awaitMain(() -> list.getExpandableListAdapter().getChildrenCount(0) == 2);
        list.expandGroup(0);
        // Idling after expanding lets the list attach the group's child rows.
        shadowOf(Looper.getMainLooper()).idle();

        tap(list, "Dhol");
        // The second tap replaces the first, so the result should name Shehnai.
        tap(list, "Shehnai");

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Attachment pick = shadow.getResultIntent().getParcelableExtra("result");
        assertEquals("Shehnai", pick.getName());
        // Dhol is child 1 of the library group; after the second tap only child 0 stays selected.
        Attachment dhol = (Attachment) list.getExpandableListAdapter().getChild(0, 1);
        assertEquals("Dhol", dhol.getName());
        assertFalse("the earlier pick is let go", dhol.isSelected());
        assertTrue(((Attachment) list.getExpandableListAdapter().getChild(0, 0)).isSelected());
    }

    private static void tap(ViewGroup list, String song) {
        // An exact 1080 x 1920 layout makes the list create rows, because only rows it has laid
        // out can be found and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.song);
            // Clicks the first row whose R.id.song title matches, or fails when the song is not
            // among the rows on screen.
            if (title != null && song.contentEquals(title.getText())) {
                title.performClick();
                return;
            }
        }
        throw new AssertionError(song + " is not listed");
    }
}
