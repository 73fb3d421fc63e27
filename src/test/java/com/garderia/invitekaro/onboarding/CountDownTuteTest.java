/*
 * Drives CountDownTute under Robolectric from its cover page to its last page, then follows the
 * intent it starts into CDPurchaseActivity. TuteFrames.play advances animation time, so
 * visibility, alpha and translation are checked where the animations should have ended. The second
 * half gives StubServer a user and one purchase and binds CardService to a locally created
 * instance. It then checks that picking the only card starts ReminderPaymentActivity with remType
 * 2.
 */
package com.garderia.invitekaro.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.Cards;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.service.CardService;
import com.garderia.invitekaro.view.CDPurchaseActivity;
import com.garderia.invitekaro.view.ReminderPaymentActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

/** The countdown tutorial's pages drive its views; "sample" opens the countdown sample, the last "next" the card pick. */
@RunWith(RobolectricTestRunner.class)
public class CountDownTuteTest {

    @Test
    public void pagesAnimateTheViewsAndSampleOpensTheCountdownSample() throws Exception {
        CountDownTute tute = Robolectric.buildActivity(CountDownTute.class).setup().windowFocusChanged(true).get();
        TextView title = tute.findViewById(R.id.p1_text1);
        View text2 = tute.findViewById(R.id.p1_text2), phone = tute.findViewById(R.id.p1_phone);
        View sample = tute.findViewById(R.id.sample);
        // the cover: the title, the first page's views still hidden
        assertEquals(tute.getString(R.string.countdown_p1_text1), title.getText().toString());
        // The first page's second text stays hidden until its animation runs.
        assertEquals(View.INVISIBLE, text2.getVisibility());

        // after the delay the first page slides in: its text fades in, its phone arrives
        TuteFrames.play(tute, 1500);
        assertEquals(1, tute.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, text2.getVisibility());
        assertEquals(1f, text2.getAlpha(), 0.01f);
        assertEquals(0f, phone.getTranslationX(), 0.5f);

        // a drag towards page 2 turns to it and retypes the title
        tute.viewPager.beginFakeDrag();
        // Dragging by minus half the width moves the content left, towards the next page, and the
        // pager settles on page 2 once frames are played.
        tute.viewPager.fakeDragBy(-tute.viewPager.getWidth() / 2f);
        tute.viewPager.endFakeDrag();
        TuteFrames.play(tute, 1000);
        assertEquals(2, tute.viewPager.getCurrentItem());
        assertEquals(tute.getString(R.string.countdown_p2_text1), title.getText().toString());
        // The sample button is still hidden on page 2.
        assertEquals(View.INVISIBLE, sample.getVisibility());

        tute.viewPager.setCurrentItem(3, true);
        TuteFrames.play(tute, 1000);
        // The cast fails if the title is not a Spanned, and exactly one background colour span
        // must mark it.
        Spanned p3 = (Spanned) title.getText();
        assertEquals(tute.getString(R.string.countdown_p3_text1), p3.toString());
        assertEquals(1, p3.getSpans(0, p3.length(), BackgroundColorSpan.class).length);
        assertEquals(View.VISIBLE, sample.getVisibility());
        assertEquals(1f, sample.getAlpha(), 0.01f);

        sample.performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after it.
        Intent started = shadowOf(tute).getNextStartedActivity();
        assertEquals(CountdownSampleActivity.class.getName(), started.getComponent().getClassName());

        // "next" on the last page: the pick of a bought card for a countdown, then its plans
        tute.findViewById(R.id.next).performClick();
        TuteFrames.play(tute, 1000);
        tute.findViewById(R.id.next).performClick();
        // After the second click the tutorial is finishing, and the intent it started is kept for
        // building the picker.
        assertTrue(tute.isFinishing());
        Intent pick = shadowOf(tute).getNextStartedActivity();
        // The server is prepared after the tutorial's intent is taken and before the picker is set
        // up.
        StubServer.start();
        StubServer.reset();
        Cards.freshLoader();
        FirebaseAuth.getInstance().signInLocalUser("Kavya", "kavya@example.com");
        String uid = FirebaseAuth.getInstance().g().u1();
        StubServer.put("users", "{\"" + uid + "\":{\"userId\":\"" + uid + "\",\"name\":\"Kavya\"}}");
        // The user's one purchase is copied from the first template, tagged with this user's id
        // and mintPid pur-1.
        StubServer.put("purchases", "[" + StubServer.state().getJSONArray("templates").getJSONObject(0)
                .put("userId", uid).put("mintPid", "pur-1") + "]");
        // onBind(null) gives the service's binder, and registering it with the shadow application
        // connects the picker's bindService to this instance.
        IBinder cards = Robolectric.buildService(CardService.class).create().get().onBind(null);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CardService.class), cards);
        Activity picker = Robolectric.buildActivity(CDPurchaseActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.cards_rv);
        // Waits for exactly one row, the single purchase.
        Cards.await(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent plans = shadowOf(picker).getNextStartedActivity();
        assertEquals(ReminderPaymentActivity.class.getName(), plans.getComponent().getClassName());
        // The default 0 makes a missing remType extra fail the check.
        assertEquals(2, plans.getIntExtra("remType", 0));
    }
}
