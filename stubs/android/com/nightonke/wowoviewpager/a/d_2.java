// Stand-in for WoWoViewPager's WoWoScaleAnimation (shrunk to a.d_2): i() = builder; on the
// builder k = fromXY, m = toXY (the same scale on both axes), i() = build.
package com.nightonke.wowoviewpager.a;

import android.view.View;

public class d_2 extends PageAnimation {

    private final float from, to;

    private d_2(b_2 builder) {
        super(builder);
        from = builder.from;
        to = builder.to;
    }

    public static b_2 i() {
        return new b_2();
    }

    @Override
    void apply(View view, float t) {
        float scale = between(from, to, t);
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    public static class b_2 extends Builder<b_2> {
        private float from, to;

        public b_2 k(float from) {
            this.from = from;
            return this;
        }

        public b_2 m(float to) {
            this.to = to;
            return this;
        }

        public d_2 i() {
            return new d_2(this);
        }
    }
}
