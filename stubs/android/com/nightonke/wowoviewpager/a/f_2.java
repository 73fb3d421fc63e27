// Stand-in for WoWoViewPager's WoWoAlphaAnimation (shrunk to a.f_2): i() = builder; on the
// builder k = fromAlpha, p = toAlpha, r() = build (d, a, e in PageAnimation.Builder).
package com.nightonke.wowoviewpager.a;

import android.view.View;

public class f_2 extends PageAnimation {

    private final float from, to;

    private f_2(b_2 builder) {
        super(builder);
        from = builder.from;
        to = builder.to;
    }

    public static b_2 i() {
        return new b_2();
    }

    @Override
    void apply(View view, float t) {
        view.setAlpha(between(from, to, t));
    }

    public static class b_2 extends Builder<b_2> {
        private float from, to;

        public b_2 k(float from) {
            this.from = from;
            return this;
        }

        public b_2 p(float to) {
            this.to = to;
            return this;
        }

        public f_2 r() {
            return new f_2(this);
        }
    }
}
