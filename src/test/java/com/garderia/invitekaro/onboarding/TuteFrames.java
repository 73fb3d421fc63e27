package com.garderia.invitekaro.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

/** Plays the screen's frames as the host would: each 16 ms of main-looper time, one draw pass. */
final class TuteFrames {

    private TuteFrames() {
    }

    static void play(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        // The canvas matches the laid-out decor. Bitmap.createBitmap throws if either size is 0,
        // so call this only after setup.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Time is rounded up to whole 16 ms frames. For example, 1500 ms gives 94 draws.
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }
}
