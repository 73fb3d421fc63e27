package com.garderia.invitekaro.onboarding;

import android.view.View;

import com.nightonke.wowoviewpager.WoWoViewPager;
import com.nightonke.wowoviewpager.a.c_2;

/**
 * Static access to the pager of the tutorial on screen, which BaseTuteActivity attaches in
 * onCreate: the animation list of a view, the page from which views show, and the start.
 */
public final class PagerHelper {

    /**
     * Holds only the most recently attached pager. Any call before attach throws
     * NullPointerException.
     */
    private static WoWoViewPager pager;

    private PagerHelper() {
    }

    static void attach(WoWoViewPager viewPager) {
        pager = viewPager;
    }

    public static c_2 builderFor(View view) {
        return pager.r0(view);
    }

    public static void setPageIndex(int page, View... views) {
        pager.t0(page, views);
    }

    public static void startAnimations() {
        pager.C0();
    }
}
