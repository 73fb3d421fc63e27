// Stand-in for WoWoViewPager's page animation base class (the type the builders' build methods
// return). An animation belongs to one page and runs from progress 0 (pager at page - 1) to 1
// (pager at page), shaped by its ease. With sameEase false, moving back plays the mirrored curve,
// so the way back looks like the way forward run backwards.
package com.nightonke.wowoviewpager.a;

import android.view.View;

public abstract class PageAnimation {

    final int page;
    private final int ease;
    private final boolean sameEase;

    PageAnimation(Builder<?> builder) {
        page = builder.page;
        ease = builder.ease;
        sameEase = builder.sameEase;
    }

    float progress(float position) {
        return Math.max(0f, Math.min(1f, position - page + 1));
    }

    void play(View view, float position, boolean back) {
        float t = progress(position);
        apply(view, back && !sameEase ? 1 - Ease.apply(ease, 1 - t) : Ease.apply(ease, t));
    }

    abstract void apply(View view, float t);

    static float between(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** Settings every animation builder shares: d = page, a = ease, e = sameEase. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        int page;
        int ease = Ease.LINEAR;
        boolean sameEase = true;

        public B d(int page) {
            this.page = page;
            return (B) this;
        }

        public B a(int ease) {
            this.ease = ease;
            return (B) this;
        }

        public B e(boolean sameEase) {
            this.sameEase = sameEase;
            return (B) this;
        }
    }
}
