// Stand-in for WoWoViewPager, the ViewPager whose scroll position drives animations of views
// outside the pager. Shrunk names as the tutorials call them: r0(View) = addAnimation (the
// view's a.c_2 animation list), t0(int, View...) = addTemporarilyInvisibleViews, C0() = ready.
// An animation set for page n plays while the pager moves from page n - 1 to page n (its progress
// is 0 at page n - 1 and 1 at page n); views added for page n stay invisible until the pager has
// left page n - 1 on the way to page n.
package com.nightonke.wowoviewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.nightonke.wowoviewpager.a.c_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WoWoViewPager extends ViewPager {

    private final List<c_2> animations = new ArrayList<>();
    private final Map<View, Integer> invisibleUntil = new LinkedHashMap<>();
    private boolean ready;
    private float lastPosition;

    public WoWoViewPager(Context context) {
        super(context);
    }

    public WoWoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The views stay invisible while the pager is at or before page - 1. */
    public void t0(int page, View... views) {
        for (View view : views) invisibleUntil.put(view, page);
    }

    /** The animation list of one view; animations added to it play from C0() on. */
    public c_2 r0(View view) {
        c_2 animation = new c_2(view);
        animations.add(animation);
        return animation;
    }

    /** Every animation is in place: puts the views in their state for the current page. */
    public void C0() {
        ready = true;
        lastPosition = getCurrentItem();
        play(getCurrentItem());
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (ready) play(position + offset);
    }

    private void play(float position) {
        boolean back = position < lastPosition;
        lastPosition = position;
        for (Map.Entry<View, Integer> entry : invisibleUntil.entrySet()) {
            entry.getKey().setVisibility(position > entry.getValue() - 1 ? View.VISIBLE : View.INVISIBLE);
        }
        for (c_2 animation : animations) animation.play(position, back);
    }
}
