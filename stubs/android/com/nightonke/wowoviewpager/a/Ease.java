// Stand-in for WoWoViewPager's ease curves, chosen by number: 0 is linear; 1 to 24 are the
// families sine, quad, cubic, quart, quint, expo, circ and back, each as in, out and in-out
// (1 = sine in, 2 = sine out, 3 = sine in-out, 4 = quad in, ... 21 = circ in-out, ...).
package com.nightonke.wowoviewpager.a;

final class Ease {

    static final int LINEAR = 0;

    private Ease() {
    }

    static float apply(int ease, float t) {
        if (ease <= LINEAR || ease > 24) return t;
        int family = (ease - 1) / 3, kind = (ease - 1) % 3;
        if (kind == 0) return in(family, t);
        if (kind == 1) return 1 - in(family, 1 - t);
        return t < .5f ? in(family, 2 * t) / 2 : 1 - in(family, 2 - 2 * t) / 2;
    }

    /** The "in" curve of a family; the out and in-out curves are made from it. */
    private static float in(int family, float t) {
        switch (family) {
            case 0: return (float) (1 - Math.cos(t * Math.PI / 2));
            case 5: return t == 0 ? 0 : (float) Math.pow(2, 10 * (t - 1));
            case 6: return (float) (1 - Math.sqrt(1 - t * t));
            case 7: return t * t * (2.70158f * t - 1.70158f);
            default: return (float) Math.pow(t, family + 1);
        }
    }
}
