// Stand-in for WoWoViewPager's Typewriter effects (shrunk to c.e_2). a: the old text is erased
// from its end, then the new text is typed, one character per step of the progress.
package com.nightonke.wowoviewpager.c;

public final class e_2 {

    public static final int a = 0;

    private e_2() {
    }

    /** The text at progress t (0 = from, 1 = to); a is the one effect there is. */
    public static CharSequence type(int effect, CharSequence from, CharSequence to, float t) {
        int steps = Math.round(t * (from.length() + to.length()));
        if (steps <= from.length()) return from.subSequence(0, from.length() - steps);
        return to.subSequence(0, steps - from.length());
    }
}
