package com.garderia.invitekaro.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends the title fade-in that follows the card video: the sample moves on to the next countdown
 * video (one day fewer to go), whose title and video pair checkAndPlaySequence loads.
 */
public class CardCompletionAnimatorListener extends AnimatorListenerAdapter {

    private final CountdownSampleActivity activity;

    public CardCompletionAnimatorListener(CountdownSampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // checkAndPlaySequence sets new paths only once vidPathSet is cleared.
        activity.currentIndex++;
        activity.vidPathSet = false;
        // This must follow both changes. With vidPathSet still set, no new paths would load.
        activity.checkAndPlaySequence();
    }
}
