package com.garderia.invitekaro.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Ends the fade-out of a finished countdown video: the card video under it, prepared with the
 * same pair, starts playing.
 */
public class CountdownCompletionAnimatorListener extends AnimatorListenerAdapter {

    private final CountdownSampleActivity activity;

    public CountdownCompletionAnimatorListener(CountdownSampleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // onAnimationEnd also runs after a cancel. An unprepared card video is not started here.
        if (activity.cardPrepared) activity.cardVideoView.start();
    }
}
