// Stand-in for WoWoViewPager's WoWoTextViewTextAnimation (shrunk to a.g_2): i() = builder; on
// the builder j = from text, k = to text, l = typewriter effect (c.e_2), m() = build. The text
// keeps its spans while it is typed.
package com.nightonke.wowoviewpager.a;

import android.view.View;
import android.widget.TextView;

import com.nightonke.wowoviewpager.c.e_2;

public class g_2 extends PageAnimation {

    private final CharSequence from, to;
    private final int typewriter;

    private g_2(b_2 builder) {
        super(builder);
        from = builder.from;
        to = builder.to;
        typewriter = builder.typewriter;
    }

    public static b_2 i() {
        return new b_2();
    }

    @Override
    void apply(View view, float t) {
        ((TextView) view).setText(e_2.type(typewriter, from, to, t));
    }

    public static class b_2 extends Builder<b_2> {
        private CharSequence from = "", to = "";
        private int typewriter = e_2.a;

        public b_2 j(CharSequence from) {
            this.from = from;
            return this;
        }

        public b_2 k(CharSequence to) {
            this.to = to;
            return this;
        }

        public b_2 l(int typewriter) {
            this.typewriter = typewriter;
            return this;
        }

        public g_2 m() {
            return new g_2(this);
        }
    }
}
