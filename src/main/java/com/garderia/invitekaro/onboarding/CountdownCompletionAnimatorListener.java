package com.garderia.invitekaro.onboarding;

import android.animation.Animator;

/**
 * Ends the fade-out of a finished countdown video: the card video under it, prepared with the
 * same pair, starts playing.
 */
public class CountdownCompletionAnimatorListener implements Animator.AnimatorListener {

    private final CountdownSampleActivity activity;

    public CountdownCompletionAnimatorListener(CountdownSampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (activity.cardPrepared) activity.cardVideoView.start();
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
