package com.garderia.invitekaro.onboarding;

import android.animation.Animator;

/**
 * Ends the title fade-in that follows the card video: the sample moves on to the next countdown
 * video (one day fewer to go), whose title and video pair checkAndPlaySequence loads.
 */
public class CardCompletionAnimatorListener implements Animator.AnimatorListener {

    private final CountdownSampleActivity activity;

    public CardCompletionAnimatorListener(CountdownSampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animator) {
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // checkAndPlaySequence sets new paths only once vidPathSet is cleared.
        activity.currentIndex++;
        activity.vidPathSet = false;
        activity.checkAndPlaySequence();
    }

    @Override
    public void onAnimationCancel(Animator animator) {
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
    }
}
