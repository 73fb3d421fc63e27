/*
 * A Robolectric test that steps ReminderTuteActivity through its pages. The activity is set up
 * with window focus given. TuteFrames.play advances the main looper in 16 ms steps and draws the
 * decor view after each step, so page animations and text changes move forward as they would on
 * screen.
 */
package com.garderia.invitekaro.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.CDPurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The reminder tutorial's pages, driven through PagerHelper, and "next" to its end. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTuteActivityTest {

    @Test
    public void nextPagesThroughTheTutorialAndOnTheLastPageOpensTheCardPick() {
        ReminderTuteActivity tute = Robolectric.buildActivity(ReminderTuteActivity.class).setup().windowFocusChanged(true).get();
        TextView title = tute.findViewById(R.id.p1_text1), text2 = tute.findViewById(R.id.p1_text2);
        View guest = tute.findViewById(R.id.p3_rsg), next = tute.findViewById(R.id.next);
        // 1500 ms of frames lets the first page settle at pager item 1.
        TuteFrames.play(tute, 1500);
        assertEquals(1, tute.viewPager.getCurrentItem());
        assertEquals(tute.getString(R.string.reminder_p1_text2), text2.getText().toString());

        next.performClick();
        TuteFrames.play(tute, 1000);
        // Two clicks move from item 1 to item 3.
        next.performClick();
        TuteFrames.play(tute, 1000);
        assertEquals(3, tute.viewPager.getCurrentItem());
        assertEquals(tute.getString(R.string.reminder_p3_text1), title.getText().toString());
        assertEquals(tute.getString(R.string.reminder_p3_text2), text2.getText().toString());
        // On item 3 the guest view has no vertical offset, give or take half a pixel.
        assertEquals(0f, guest.getTranslationY(), 0.5f);

        next.performClick();
        TuteFrames.play(tute, 1000);
        // The third click slides the guest view down by barOffset, but the activity stays open.
        assertEquals(tute.barOffset, guest.getTranslationY(), 0.5f);   // the guest drops away on the last page
        assertFalse(tute.isFinishing());
        // The fourth click finishes the tutorial and opens CDPurchaseActivity.
        next.performClick();
        assertTrue(tute.isFinishing());
        Intent pick = shadowOf(tute).getNextStartedActivity();   // the pick of a bought card for reminders
        assertEquals(CDPurchaseActivity.class.getName(), pick.getComponent().getClassName());
        // The default of 0 makes a missing remType fail the check instead of matching 5.
        assertEquals(5, pick.getIntExtra("remType", 0));
    }
}
