/*
 * onCreate runs the base setup first, then puts the next button on page 2. Its click opens the
 * thank-you cards on the last page before goToNext, which finishes the tutorial there. The text
 * and button animations start on the first window focus, only once, then the cover moves to page 1
 * after 400 ms. All page backgrounds are transparent, so the base's colour blend changes nothing
 * visible.
 */
package com.garderia.invitekaro.onboarding;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.view.TYCActivity;
import com.nightonke.wowoviewpager.a.c_2;
import com.nightonke.wowoviewpager.a.f_2;
import com.nightonke.wowoviewpager.a.g_2;
import com.nightonke.wowoviewpager.c.e_2;

/**
 * The thank-you cards tutorial, opened from the home tile while "ty_ob" is false. Its text types
 * from page to page, and "next" on the last page opens the thank-you cards.
 */
public class ThankYouTute extends BaseTuteActivity {

    private boolean started;

    private void startTutorialSequence() {
        // Window focus changes many times, for example after a dialog or on return from the cards.
        // This guard keeps the animations from being added again.
        if (started) {
            return;
        }
        started = true;
        Resources res = getResources();
        TextView title = findViewById(R.id.p1_text1);
        title.setTypeface(getTitleTypeface());
        // Both texts are built before the animation is added. The title shows the first one until
        // the pager moves.
        CharSequence text1 = AppUtils.createHighlightedText(res.getString(R.string.ty_p1_text1));
        CharSequence text2 = AppUtils.createHighlightedText(res.getString(R.string.ty_p2_text1));
        title.setText(text1);
        c_2 titleBuilder = PagerHelper.builderFor(title);
        titleBuilder.a(g_2.i().d(2).j(text1).k(text2).l(e_2.a).m());
        c_2 nextBuilder = PagerHelper.builderFor(findViewById(R.id.next));
        nextBuilder.a(f_2.i().d(2).k(0).p(1).a(21).e(false).r());
        PagerHelper.startAnimations();
        showFirstPage(400);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View next = findViewById(R.id.next);
        // Per PagerHelper, page 2 is where the next button starts to show.
        PagerHelper.setPageIndex(2, next);
        next.setOnClickListener(v -> {
            // The page check has to come before goToNext, because goToNext finishes the activity
            // on the last page, and the cards open as the tutorial closes.
            if (viewPager.getCurrentItem() == getPageCount() - 1) {
                startActivity(new Intent(this, TYCActivity.class));
            }
            goToNext();
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        startTutorialSequence();
    }

    @Override
    protected Integer[] getPageBackgroundColors() {
        // One transparent entry for each of the three pages.
        return new Integer[]{
                android.R.color.transparent,
                android.R.color.transparent,
                android.R.color.transparent
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.thank_you_tute;
    }

    @Override
    protected int getPageCount() {
        // Page 0 is the cover, and page 2, the last, is where next opens the cards.
        return 3;
    }
}
