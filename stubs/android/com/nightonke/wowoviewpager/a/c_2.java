// Stand-in for WoWoViewPager's ViewAnimation (shrunk to a.c_2): the animations of one view;
// a(animation) = add. For each kind of animation (alpha, scale, translation, text) the view
// takes the value of the latest one (by page) that has begun, or the start value of the first.
package com.nightonke.wowoviewpager.a;

import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class c_2 {

    private final View view;
    private final List<PageAnimation> animations = new ArrayList<>();

    public c_2(View view) {
        this.view = view;
    }

    public void a(PageAnimation animation) {
        animations.add(animation);
        animations.sort(Comparator.comparingInt(x -> x.page));
    }

    public void play(float position, boolean back) {
        Map<Class<?>, PageAnimation> governing = new LinkedHashMap<>();
        for (PageAnimation animation : animations) {
            if (!governing.containsKey(animation.getClass()) || animation.progress(position) > 0) {
                governing.put(animation.getClass(), animation);
            }
        }
        for (PageAnimation animation : governing.values()) animation.play(view, position, back);
    }
}
