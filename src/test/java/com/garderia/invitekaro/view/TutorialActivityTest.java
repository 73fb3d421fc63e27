/*
 * Checks that TutorialActivity fills its list from the server's tutorial videos, shows the rows in
 * the expected order, plays a row's video when its play button is pressed, and finishes when
 * closed.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/** The help-video list shows the stand-in's AppTutorials videos and plays one. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void listsTheTutorialVideosNewestFirstAndPlaysOne() {
        StubServer.start();
        StubServer.reset();
        TutorialActivity screen = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Polls up to 400 times at 25 ms, about 10 seconds, until the background load's result
        // reaches the adapter through the main looper.
        for (int i = 0; i < 400 && list.getAdapter().getItemCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The list is measured and laid out by hand at 1080 by 1920 so all three rows become
        // attached children; getChildCount only counts attached rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // all three, the most recently used first
        assertEquals(3, list.getChildCount());
        assertEquals("Set up reminders", ((TextView) list.getChildAt(0).findViewById(R.id.vidNameText)).getText().toString());
        assertEquals("Send a countdown", ((TextView) list.getChildAt(1).findViewById(R.id.vidNameText)).getText().toString());
        assertEquals("Make your first card", ((TextView) list.getChildAt(2).findViewById(R.id.vidNameText)).getText().toString());

        View row = list.getChildAt(1);
        row.findViewById(R.id.play).performClick();
        VideoView video = row.findViewById(R.id.video);
        assertEquals(View.VISIBLE, video.getVisibility());
        // The second row's VideoView is shown and given a media URL naming tut-2.
        assertEquals("https://api.sample.example/mint/v1/media/tut-2/mp4", shadowOf(video).getVideoPath());

        screen.findViewById(R.id.btnCloseHelp).performClick();
        assertTrue(screen.isFinishing());
    }
}
