/*
 * A five-page tutorial screen for the countdown feature, built on the hooks BaseTuteActivity
 * exposes (layout, page count, page background colors). onCreate binds page views to viewPager and
 * wires the "next" and "sample" buttons to one shared listener. The per-view animation chains are
 * built only once, on the first window focus change, when the layout has been measured. They must
 * be in place before viewPager.C0() and showFirstPage(400) run. Pressing "next" on the last page
 * opens the purchase screen, and "sample" opens the sample activity.
 */
package com.garderia.invitekaro.onboarding;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.view.CDPurchaseActivity;
import com.nightonke.wowoviewpager.a.c_2;
import com.nightonke.wowoviewpager.a.d_2;
import com.nightonke.wowoviewpager.a.f_2;
import com.nightonke.wowoviewpager.a.g_2;
import com.nightonke.wowoviewpager.a.i_2;
import com.nightonke.wowoviewpager.c.e_2;

public class CountDownTute extends BaseTuteActivity {

    /**
     * Makes startAnimations run only once per activity instance; it is not saved in the Bundle, so
     * a recreated activity builds its chains again.
     */
    private boolean animationsStarted;

    @Override
    protected int getLayoutId() {
        return R.layout.countdown_tute;
    }

    @Override
    protected int getPageCount() {
        // The click listener compares the current item with this value minus one, so index 4 is
        // the page where "next" also launches the purchase screen.
        return 5;
    }

    @Override
    protected Integer[] getPageBackgroundColors() {
        return new Integer[]{
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below uses viewPager, so this relies on the base onCreate leaving it
        // non-null.
        super.onCreate(savedInstanceState);

        // SECTION 1
        viewPager.t0(1, findViewById(R.id.p1_text2));
        viewPager.t0(1, findViewById(R.id.p1_text3));
        viewPager.t0(1, findViewById(R.id.p1_party));
        viewPager.t0(1, findViewById(R.id.p1_phone));

        // SECTION 2
        viewPager.t0(2, findViewById(R.id.p2_phone));
        viewPager.t0(2, findViewById(R.id.p2_girl));

        // SECTION 3
        viewPager.t0(3, findViewById(R.id.p3_letters));
        viewPager.t0(3, findViewById(R.id.p3_phone));
        viewPager.t0(3, findViewById(R.id.p3_boy));
        viewPager.t0(3, findViewById(R.id.p3_girl));

        // Both horizontal lines are passed together in one call with the same number, 1.
        viewPager.t0(1,
                findViewById(R.id.horizontal_line_1),
                findViewById(R.id.horizontal_line_2));

        final View next = findViewById(R.id.next);
        final View sample = findViewById(R.id.sample);
        viewPager.t0(3, next);
        viewPager.t0(3, sample);
        // clickListener is a field initializer, which runs during construction, so it is already
        // non-null when onCreate assigns it here.
        next.setOnClickListener(clickListener);
        sample.setOnClickListener(clickListener);
    }

    /**
     * Chooses the action by view id; any other id matches no case and does nothing.
     */
    private View.OnClickListener clickListener = view -> {
        switch (view.getId()) {
            case R.id.next:
                // With 5 pages, the purchase screen opens only when the current item is 4, and
                // goToNext still runs afterwards; on items 0 to 3 only goToNext runs.
                if (viewPager.getCurrentItem() == getPageCount() - 1) {
                    startActivity(new Intent(CountDownTute.this, CDPurchaseActivity.class).putExtra("remType", 2));
                }
                goToNext();
                break;
            case R.id.sample:
                startActivity(new Intent(CountDownTute.this, CountdownSampleActivity.class));
                break;
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // This runs whether focus is gained or lost. By the first focus change the views have been
        // measured, so the getMeasuredHeight calls in the setup methods return real sizes rather
        // than 0.
        startAnimations();
    }

    private void startAnimations() {
        // Later focus changes return here, so chains are never added twice to the same view.
        if (animationsStarted) return;
        animationsStarted = true;

        setupP1Text1();
        setupP1Text2();
        setupP1Text3();
        setupP1Hearts();
        setupP1Party();
        setupP1Phone();
        setupP2Phone();
        setupP2Girl();
        setupP3Letters();
        setupP3Phone();
        setupP3Boy();
        setupP3Girl();

        setupHorizontalLine(R.id.horizontal_line_1);
        setupHorizontalLine(R.id.horizontal_line_2);

        setupButtonAnimation(R.id.sample);
        setupButtonAnimation(R.id.next);

        // C0 and showFirstPage come after every setup call, so all chains are attached before the
        // first page is shown.
        viewPager.C0();
        showFirstPage(400);
    }

    private void setupButtonAnimation(int resId) {
        final View view = findViewById(resId);

        c_2 c = viewPager.r0(view);
        // The argument values here match the first chain of setupHorizontalLine and setupP1Text2,
        // so "sample" and "next" follow the same chain as those views.
        c.a(f_2.i()
                .d(3)
                .k(0)
                .p(1)
                .a(21)
                .e(false)
                .r());
    }

    private void setupP1Hearts() {
        final View p1Hearts = findViewById(R.id.p1_hearts);
        final c_2 p1HeartsC = viewPager.r0(p1Hearts);
        p1HeartsC.a(d_2.i()
                .d(2)
                .k(1)
                .m(0)
                .i());
    }

    private void setupP3Letters() {
        final View p3Letters = findViewById(R.id.p3_letters);
        final c_2 p3LettersC = viewPager.r0(p3Letters);
        // Same shape as the hearts chain but with the values 3, 0, 1 and the extra a(21) and
        // e(false) calls.
        p3LettersC.a(d_2.i()
                .d(3)
                .k(0)
                .m(1)
                .a(21)
                .e(false)
                .i());
    }

    private void setupHorizontalLine(int resId) {
        final View horizontalLine = findViewById(resId);
        final c_2 horizontalLineC = viewPager.r0(horizontalLine);
        horizontalLineC.a(f_2.i()
                .d(1)
                .k(0)
                .p(1)
                .a(21)
                .e(false)
                .r());
        // This is the only chain in the class built with e(true); every other e call passes false.
        horizontalLineC.a(d_2.i()
                .d(2)
                .k(1)
                .m(0)
                .a(21)
                .e(true)
                .i());
    }

    private void setupP1Phone() {
        final View p1Phone = findViewById(R.id.p1_phone);
        final c_2 p1PhoneC = viewPager.r0(p1Phone);
        p1PhoneC.a(i_2.i()
                .d(1)
                .j(screenWidth)
                .o(0)
                .n(0)
                .a(21)
                .e(false)
                .r());
        // The second chain swaps the j and o values of the first (screenWidth to 0, then 0 to
        // screenWidth) under the next d value.
        p1PhoneC.a(i_2.i()
                .d(2)
                .j(0)
                .o(screenWidth)
                .n(0)
                .a(21)
                .e(false)
                .r());
    }

    private void setupP2Girl() {
        final View p2Girl = findViewById(R.id.p2_girl);
        final c_2 p2GirlC = viewPager.r0(p2Girl);
        p2GirlC.a(i_2.i()
                .d(2)
                .j(screenWidth)
                .o(0)
                .n(0)
                .a(21)
                .e(false)
                .r());
        // Same pair pattern as p1Phone, shifted one d value later (2 and 3 instead of 1 and 2).
        p2GirlC.a(i_2.i()
                .d(3)
                .j(0)
                .o(screenWidth)
                .n(0)
                .a(21)
                .e(false)
                .r());
    }

    private void setupP2Phone() {
        final View p2Phone = findViewById(R.id.p2_phone);
        final c_2 p2PhoneC = viewPager.r0(p2Phone);
        // This mirrors setupP2Girl with screenWidth negated, so these two views take
        // opposite-signed offsets under the same d values.
        p2PhoneC.a(i_2.i()
                .d(2)
                .j(-screenWidth)
                .o(0)
                .n(0)
                .a(21)
                .e(false)
                .r());
        p2PhoneC.a(i_2.i()
                .d(3)
                .j(0)
                .o(-screenWidth)
                .n(0)
                .a(21)
                .e(false)
                .r());
    }

    private void setupP3Boy() {
        final View p3Boy = findViewById(R.id.p3_boy);
        final c_2 p3BoyC = viewPager.r0(p3Boy);
        // The measured height is read once here; if the view's size changes later, this chain
        // keeps the old number.
        p3BoyC.a(i_2.i()
                .d(3)
                .m(0)
                .l(p3Boy.getMeasuredHeight())
                .q(0)
                .a(21)
                .e(false)
                .r());
    }

    private void setupP3Girl() {
        final View p3Girl = findViewById(R.id.p3_girl);
        final c_2 p3GirlC = viewPager.r0(p3Girl);
        // Uses -screenWidth like p2Phone, while p3Phone and p1Phone use positive screenWidth.
        p3GirlC.a(i_2.i()
                .d(3)
                .n(0)
                .j(-screenWidth)
                .o(0)
                .a(21)
                .e(false)
                .r());
    }

    private void setupP3Phone() {
        final View p3Phone = findViewById(R.id.p3_phone);
        final c_2 p3PhoneC = viewPager.r0(p3Phone);
        p3PhoneC.a(i_2.i()
                .d(3)
                .j(screenWidth)
                .o(0)
                .n(0)
                .a(21)
                .e(false)
                .r());
    }

    private void setupP1Party() {
        final View p1Party = findViewById(R.id.p1_party);
        final c_2 p1PartyC = viewPager.r0(p1Party);

        // The second chain swaps the l and q values of the first (measured height to 0, then 0 to
        // measured height). Unlike most chains here, neither one calls a or e.
        p1PartyC.a(i_2.i()
                .d(1)
                .m(0)
                .l(p1Party.getMeasuredHeight())
                .q(0)
                .r());
        p1PartyC.a(i_2.i()
                .d(2)
                .m(0)
                .l(0)
                .q(p1Party.getMeasuredHeight())
                .r());
    }

    private void setupP1Text1() {
        final Resources resources = getResources();
        
        final TextView tv = (TextView) findViewById(R.id.p1_text1);

        // The page-one text is built once and used both as the text shown now and as chain
        // arguments. The page-two text is built by two separate createHighlightedText calls.
        final Spannable layer1Text = AppUtils.createHighlightedText(resources.getString(R.string.countdown_p1_text1));

        tv.setTypeface(getTitleTypeface());
        // Setting the text directly lets page one show its headline even before any chain runs.
        tv.setText(layer1Text);

        final c_2 text1C = viewPager.r0(tv);
        // The three chains pass the texts in sequence: empty to page one under d(0), page one to
        // page two under d(2), and page two to page three under d(3).
        text1C.a(g_2.i()
                .d(0)
                .j("")
                .k(layer1Text)
                .l(e_2.a)
                .m());
        text1C.a(g_2.i()
                .d(2)
                .j(layer1Text)
                .k(AppUtils.createHighlightedText(resources.getString(R.string.countdown_p2_text1)))
                .l(e_2.a)
                .m());
        text1C.a(g_2.i()
                .d(3)
                .j(AppUtils.createHighlightedText(resources.getString(R.string.countdown_p2_text1)))
                .k(AppUtils.createHighlightedText(resources.getString(R.string.countdown_p3_text1)))
                .l(e_2.a)
                .m());
    }

    private void setupP1Text2() {
        final TextView tv = (TextView) findViewById(R.id.p1_text2);

        // Body text uses getBodyTypeface, while the headline in setupP1Text1 uses
        // getTitleTypeface.
        tv.setTypeface(getBodyTypeface());

        final c_2 text2C = viewPager.r0(tv);
        text2C.a(f_2.i()
                .d(1)
                .k(0)
                .p(1)
                .a(21)
                .e(false)
                .r());
        // The second chain swaps k and p (1 and 0 instead of 0 and 1) and drops the a and e calls.
        text2C.a(f_2.i()
                .d(2)
                .k(1)
                .p(0)
                .r());
    }

    private void setupP1Text3() {
        final TextView tv = (TextView) findViewById(R.id.p1_text3);

        tv.setTypeface(getBodyTypeface());

        final c_2 textC = viewPager.r0(tv);
        // The chains here are identical to the ones in setupP1Text2, so both body texts follow the
        // same sequence.
        textC.a(f_2.i()
                .d(1)
                .k(0)
                .p(1)
                .a(21)
                .e(false)
                .r());
        textC.a(f_2.i()
                .d(2)
                .k(1)
                .p(0)
                .r());

    }
}
