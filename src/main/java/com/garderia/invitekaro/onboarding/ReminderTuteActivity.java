/*
 * Runs a reminder tutorial on top of the base tutorial screen. onCreate tags each view with a page
 * number through PagerHelper and wires the next button. The first window focus change fills a
 * PagerHelper builder for every view, starts PagerHelper's animations and then shows the first
 * page. The next button opens the purchase screen when it is pressed on the last page, and it
 * advances the pager on every press.
 */
package com.garderia.invitekaro.onboarding;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.CDPurchaseActivity;
import com.nightonke.wowoviewpager.a.c_2;
import com.nightonke.wowoviewpager.a.d_2;
import com.nightonke.wowoviewpager.a.f_2;
import com.nightonke.wowoviewpager.a.g_2;
import com.nightonke.wowoviewpager.a.i_2;
import com.nightonke.wowoviewpager.c.e_2;

public class ReminderTuteActivity extends BaseTuteActivity {

    /**
     * Track if the tutorial sequence has already been started to avoid restarting animations on
     * window focus changes.
     */
    private boolean started;

    /**
     * Sets up the page animations once and starts them.
     */
    private void startTutorialSequence() {
        if (started) {
            return;
        }
        // The flag is set before any setup call, so every later focus event returns at the check
        // above.
        started = true;
        setupPage1Text1();
        setupPage1Text2();
        animateP1Phone();
        animateP2Phone();
        animateP3Phone();
        animateP1Wg();
        animateP2Sg();
        animateP3Rsg();
        animateP3Pb();
        animateHorizontalLine(R.id.horizontal_line_1);
        animateHorizontalLine(R.id.horizontal_line_2);
        fadeInNextButton(R.id.next);
        // This call comes only after every builder above has been filled.
        PagerHelper.startAnimations();
        showFirstPage(400);
    }

    private void fadeInNextButton(int view_id) {
        View next = findViewById(view_id);
        c_2 bb = PagerHelper.builderFor(next);
        f_2.b_2 next_fo = f_2.i().d(3).k(0).p(1)
                .a(21)
                .e(false);
        bb.a(next_fo.r());
    }

    /**
     * Both lines are passed through here. Each gets four entries that differ only in their first
     * number, which runs from 1 to 4.
     */
    private void animateHorizontalLine(int view_id) {
        View hl = findViewById(view_id);
        c_2 bb = PagerHelper.builderFor(hl);
        bb.a(f_2.i().d(1).k(0).p(1)
                .a(21).e(false).r());
        bb.a(f_2.i().d(2).k(0).p(1)
                .a(21).e(false).r());
        bb.a(f_2.i().d(3).k(0).p(1)
                .a(21).e(false).r());
        bb.a(f_2.i().d(4).k(0).p(1)
                .a(21).e(false).r());
    }

    private void animateP1Phone() {
        View p1p = findViewById(R.id.p1_phone);
        c_2 pb1_p1p = PagerHelper.builderFor(p1p);
        // One value is a full screen width to the left (-screenWidth). Another is the view's
        // translation as read right now, so the translation seen on the first focus event is the
        // one kept.
        i_2.b_2 slide_left0 = i_2.i().d(1)
                .j(-screenWidth)
                .o(p1p.getTranslationX())
                .n(0)
                .a(21)
                .e(false);
        pb1_p1p.a(slide_left0.r());
        // This second entry comes from a different builder type and is finished with i() instead
        // of r().
        d_2.b_2 p1p_out = d_2.i()
                .d(2)
                .k(1)
                .m(0)
                .a(21)
                .e(true);
        pb1_p1p.a(p1p_out.i());
    }

    private void setupPage1Text1() {
        Resources res = getResources();
        TextView p1t1 = (TextView) findViewById(R.id.p1_text1);
        // The page-one title is set on the view straight away. The same Spannable is also reused
        // as the end text of the first entry and the start text of the second.
        Spannable text1_p1 = AppUtils.createHighlightedText(res.getString(R.string.reminder_p1_text1));
        p1t1.setText(text1_p1);
        p1t1.setTypeface(getTitleTypeface());
        Spannable text1_p2 = AppUtils.createHighlightedText(res.getString(R.string.reminder_p2_text1));
        c_2 p1t1b = PagerHelper.builderFor(p1t1);
        // The three entries form a chain in which each one's first text is the previous one's
        // second: empty to p1, p1 to p2, then p2 to p3.
        p1t1b.a(g_2.i().d(0).j("")
                .k(text1_p1).l(e_2.a).m());
        p1t1b.a(g_2.i().d(2).j(text1_p1)
                .k(text1_p2).l(e_2.a).m());
        p1t1b.a(g_2.i().d(3).j(text1_p2)
                .k(AppUtils.createHighlightedText(res.getString(R.string.reminder_p3_text1)))
                .l(e_2.a).m());
    }

    private void setupPage1Text2() {
        Resources res = getResources();
        TextView p1t2 = (TextView) findViewById(R.id.p1_text2);
        p1t2.setTypeface(getBodyTypeface());
        c_2 p1t2b = PagerHelper.builderFor(p1t2);
        // This is the same empty, p1, p2, p3 chain as the title, but it uses plain strings without
        // createHighlightedText.
        p1t2b.a(g_2.i().d(1).j("")
                .k(res.getString(R.string.reminder_p1_text2))
                .l(e_2.a).m());
        p1t2b.a(g_2.i().d(2).j(res.getString(R.string.reminder_p1_text2))
                .k(res.getString(R.string.reminder_p2_text2))
                .l(e_2.a).m());
        p1t2b.a(g_2.i().d(3).j(res.getString(R.string.reminder_p2_text2))
                .k(res.getString(R.string.reminder_p3_text2)).m());
    }

    private void animateP1Wg() {
        View wp1 = findViewById(R.id.p1_wg);
        c_2 pbwp1 = PagerHelper.builderFor(wp1);
        // This pairs the translation read at setup time with screenWidth, a full width to the
        // right.
        i_2.b_2 wp1_out = i_2.i().d(2)
                .j(wp1.getTranslationX())
                .n(0)
                .a(21)
                .e(false)
                .o(screenWidth);
        pbwp1.a(wp1_out.r());
    }

    private void animateP2Phone() {
        View p2p = findViewById(R.id.p2_phone);
        c_2 pb2_p2p = PagerHelper.builderFor(p2p);
        d_2.b_2 p2p_in = d_2.i()
                .d(2)
                .k(0)
                .m(1);
        pb2_p2p.a(p2p_in.i());
        // Here 0 is paired with -screenWidth, the mirror of the values in the p1 phone's first
        // entry.
        i_2.b_2 slide_right_1 = i_2.i().d(3)
                .j(0)
                .o(-screenWidth)
                .n(0)
                .a(21)
                .e(false);
        pb2_p2p.a(slide_right_1.r());
    }

    private void animateP2Sg() {
        View s2g = findViewById(R.id.p2_sg);
        c_2 pbs2g = PagerHelper.builderFor(s2g);
        // The first entry pairs screenWidth with the current translation. The second pairs 0 with
        // screenWidth.
        i_2.b_2 s2g_out = i_2.i().d(2)
                .j(screenWidth)
                .o(s2g.getTranslationX())
                .n(0)
                .a(21)
                .e(false);
        pbs2g.a(s2g_out.r());
        i_2.b_2 s2g_in = i_2.i().d(3)
                .j(0)
                .n(0)
                .a(21)
                .e(false)
                .o(screenWidth);
        pbs2g.a(s2g_in.r());
    }

    private void animateP3Phone() {
        View p3p = findViewById(R.id.p3_phone);
        c_2 pb3_p3p = PagerHelper.builderFor(p3p);
        i_2.b_2 slide_left_4 = i_2.i().d(3)
                .j(-screenWidth)
                .a(21)
                .e(false)
                .o(0)
                .n(0);
        pb3_p3p.a(slide_left_4.r());
    }

    private void animateP3Pb() {
        View p3b = findViewById(R.id.p3_pb);
        c_2 pb3_p3b = PagerHelper.builderFor(p3b);
        // barOffset comes from the base class. The two entries swap it with 0 across the third and
        // fourth steps, exactly as p3_rsg does below, so both bars move alike.
        i_2.b_2 slide_left_5 = i_2.i().d(3)
                .l(barOffset)
                .m(0)
                .q(0)
                .a(21)
                .e(false);
        pb3_p3b.a(slide_left_5.r());
        i_2.b_2 slide_left_5b = i_2.i().d(4)
                .l(0)
                .m(0)
                .a(21)
                .e(false)
                .q(barOffset);
        pb3_p3b.a(slide_left_5b.r());
    }

    private void animateP3Rsg() {
        View s3g = findViewById(R.id.p3_rsg);
        c_2 bs3g = PagerHelper.builderFor(s3g);
        i_2.b_2 s3g_out = i_2.i().d(3)
                .l(barOffset)
                .q(0)
                .m(0)
                .a(21)
                .e(false);
        bs3g.a(s3g_out.r());
        i_2.b_2 s3g_in = i_2.i().d(4)
                .l(0)
                .m(0)
                .a(21)
                .e(false)
                .q(barOffset);
        bs3g.a(s3g_in.r());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page number can be shared by several views, and the last of these calls tags two views
        // at once.
        PagerHelper.setPageIndex(1, findViewById(R.id.p1_text2));
        PagerHelper.setPageIndex(2, findViewById(R.id.p2_sg));
        PagerHelper.setPageIndex(3, findViewById(R.id.p3_rsg));
        PagerHelper.setPageIndex(3, findViewById(R.id.p3_pb));
        PagerHelper.setPageIndex(3, findViewById(R.id.p3_phone));
        PagerHelper.setPageIndex(2, findViewById(R.id.p2_phone));
        PagerHelper.setPageIndex(1, findViewById(R.id.p1_phone));
        PagerHelper.setPageIndex(1, findViewById(R.id.horizontal_line_1),
                findViewById(R.id.horizontal_line_2));
        View next = findViewById(R.id.next);
        PagerHelper.setPageIndex(3, next);
        next.setOnClickListener(v -> {
            // getPageCount returns 5, so the ViewPager's zero-based items run from 0 to 4. The
            // purchase screen opens only when item 4 is showing, and it is passed remType 5.
            if (viewPager.getCurrentItem() == getPageCount() - 1) {
                startActivity(new Intent(this, CDPurchaseActivity.class).putExtra("remType", 5));
            }
            // This runs on every click, including the one that just opened the purchase screen.
            goToNext();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // hasFocus is not checked, so whichever focus event arrives first starts the sequence.
        // Every later event is ignored by the flag.
        startTutorialSequence();
    }

    @Override
    protected Integer[] getPageBackgroundColors() {
        return new Integer[]{
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.reminder_tute;
    }

    @Override
    protected int getPageCount() {
        // The next button's last-page test is derived from this count, so changing it moves the
        // point where the purchase screen opens.
        return 5;
    }
}
