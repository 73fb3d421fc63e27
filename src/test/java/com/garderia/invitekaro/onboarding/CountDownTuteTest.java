package com.garderia.invitekaro.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J25: the countdown tutorial's pages drive its views; "sample" opens the countdown sample. */
@RunWith(RobolectricTestRunner.class)
public class CountDownTuteTest {

    @Test
    public void pagesAnimateTheViewsAndSampleOpensTheCountdownSample() {
        CountDownTute tute = Robolectric.buildActivity(CountDownTute.class).setup().windowFocusChanged(true).get();
        TextView title = tute.findViewById(R.id.p1_text1);
        View text2 = tute.findViewById(R.id.p1_text2), phone = tute.findViewById(R.id.p1_phone);
        View sample = tute.findViewById(R.id.sample);
        // the cover: the title, the first page's views still hidden
        assertEquals(tute.getString(R.string.countdown_p1_text1), title.getText().toString());
        assertEquals(View.INVISIBLE, text2.getVisibility());

        // after the delay the first page slides in: its text fades in, its phone arrives
        TuteFrames.play(tute, 1500);
        assertEquals(1, tute.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, text2.getVisibility());
        assertEquals(1f, text2.getAlpha(), 0.01f);
        assertEquals(0f, phone.getTranslationX(), 0.5f);

        // a drag towards page 2 turns to it and retypes the title
        tute.viewPager.beginFakeDrag();
        tute.viewPager.fakeDragBy(-tute.viewPager.getWidth() / 2f);
        tute.viewPager.endFakeDrag();
        TuteFrames.play(tute, 1000);
        assertEquals(2, tute.viewPager.getCurrentItem());
        assertEquals(tute.getString(R.string.countdown_p2_text1), title.getText().toString());
        assertEquals(View.INVISIBLE, sample.getVisibility());

        tute.viewPager.setCurrentItem(3, true);
        TuteFrames.play(tute, 1000);
        Spanned p3 = (Spanned) title.getText();
        assertEquals(tute.getString(R.string.countdown_p3_text1), p3.toString());
        assertEquals(1, p3.getSpans(0, p3.length(), BackgroundColorSpan.class).length);
        assertEquals(View.VISIBLE, sample.getVisibility());
        assertEquals(1f, sample.getAlpha(), 0.01f);

        sample.performClick();
        Intent started = shadowOf(tute).getNextStartedActivity();
        assertEquals(CountdownSampleActivity.class.getName(), started.getComponent().getClassName());
    }
}
