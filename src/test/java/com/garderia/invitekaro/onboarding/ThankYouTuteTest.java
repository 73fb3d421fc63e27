/*
 * A Robolectric test of ThankYouTute. After 1500 ms of TuteFrames the first page shows its title
 * and "next" is hidden. A smooth move to item 2 and 1000 ms more make "next" visible with the
 * second page's text. A click then starts TYCActivity and finishes the tutorial.
 */
package com.garderia.invitekaro.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.TYCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The thank-you tutorial types its text from page to page; its last page opens the thank-you cards. */
@RunWith(RobolectricTestRunner.class)
public class ThankYouTuteTest {

    @Test
    public void lastPageOpensTheThankYouCards() {
        ThankYouTute tute = Robolectric.buildActivity(ThankYouTute.class).setup().windowFocusChanged(true).get();
        TextView title = tute.findViewById(R.id.p1_text1);
        View next = tute.findViewById(R.id.next);
        TuteFrames.play(tute, 1500);
        assertEquals(1, tute.viewPager.getCurrentItem());
        assertEquals(tute.getString(R.string.ty_p1_text1), title.getText().toString());
        // On the first page "next" is INVISIBLE, so it still takes up its space in the layout.
        assertEquals(View.INVISIBLE, next.getVisibility());

        // A smooth scroll, like a swipe, which needs the 1000 ms of frames below to finish.
        tute.viewPager.setCurrentItem(2, true);   // a swipe to the last page shows "next"
        TuteFrames.play(tute, 1000);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(2, tute.viewPager.getCurrentItem());
        assertEquals(tute.getString(R.string.ty_p2_text1), title.getText().toString());
        // Reaching the last page starts nothing; only the click does.
        assertNull(shadowOf(tute).getNextStartedActivity());

        next.performClick();
        Intent started = shadowOf(tute).getNextStartedActivity();
        assertEquals(TYCActivity.class.getName(), started.getComponent().getClassName());
        // The tutorial finishes after handing over to the thank-you cards.
        assertTrue(tute.isFinishing());
    }
}
