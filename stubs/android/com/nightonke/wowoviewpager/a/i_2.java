// Stand-in for WoWoViewPager's WoWoTranslationAnimation (shrunk to a.i_2): i() = builder; on the
// builder j/o = fromX/toX, l/q = fromY/toY, m = keepX and n = keepY (the axis stays at the
// value), r() = build. An axis that is never set is left as it is.
package com.nightonke.wowoviewpager.a;

import android.view.View;

public class i_2 extends PageAnimation {

    private final float fromX, toX, fromY, toY;

    private i_2(b_2 builder) {
        super(builder);
        fromX = builder.fromX;
        toX = builder.toX;
        fromY = builder.fromY;
        toY = builder.toY;
    }

    public static b_2 i() {
        return new b_2();
    }

    @Override
    void apply(View view, float t) {
        if (!Float.isNaN(fromX) && !Float.isNaN(toX)) view.setTranslationX(between(fromX, toX, t));
        if (!Float.isNaN(fromY) && !Float.isNaN(toY)) view.setTranslationY(between(fromY, toY, t));
    }

    public static class b_2 extends Builder<b_2> {
        private float fromX = Float.NaN, toX = Float.NaN, fromY = Float.NaN, toY = Float.NaN;

        public b_2 j(float fromX) {
            this.fromX = fromX;
            return this;
        }

        public b_2 o(float toX) {
            this.toX = toX;
            return this;
        }

        public b_2 l(float fromY) {
            this.fromY = fromY;
            return this;
        }

        public b_2 q(float toY) {
            this.toY = toY;
            return this;
        }

        public b_2 m(float x) {
            fromX = toX = x;
            return this;
        }

        public b_2 n(float y) {
            fromY = toY = y;
            return this;
        }

        public i_2 r() {
            return new i_2(this);
        }
    }
}
