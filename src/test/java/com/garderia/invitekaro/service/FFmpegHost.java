package com.garderia.invitekaro.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

/** Plays the host for FFmpegService: screens bind to it, and their startService calls reach it. */
public final class FFmpegHost {
    /**
     * One service instance serves both the binds and the started jobs, so listeners set through
     * the binder see those jobs.
     */
    private final ServiceController<FFmpegService> service = Robolectric.buildService(FFmpegService.class).create();

    public FFmpegHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Every bindService to FFmpegService gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FFmpegService.class), service.get().onBind(null));
    }

    /** Hands the next job a screen started to the service, then waits (up to a minute) until done. */
    public void runNextJob(BooleanSupplier done) throws InterruptedException {
        Intent job;
        do {
            // The binds are recorded too; a job is the intent that carries extras.
            job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (job.getExtras() == null);
        service.withIntent(job).startCommand(0, 1);
        // ffmpeg runs off the main thread. The check is capped at one minute.
        long end = System.currentTimeMillis() + 60000;
        do {
            assertTrue("ffmpeg did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The service posts its callbacks to the main looper, so they run only on idle.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!done.getAsBoolean());
    }
}
