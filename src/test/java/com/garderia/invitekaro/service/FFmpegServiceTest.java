/*
 * Runs FFmpegService jobs in Robolectric and records each listener callback as a string in events.
 * A job comes either as a CardTemplate in the "FConfig" extra or as raw argument arrays ("ffCmd",
 * plus "ncon" queued commands named "con_0" and so on). run() starts a fresh service for each job
 * and polls until an event beginning with "complete" appears. It idles the main looper on each
 * pass so callbacks posted there are delivered.
 */
package com.garderia.invitekaro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garderia.invitekaro.model.CardTemplate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** FFmpegService hands its jobs to the ffmpeg program and reports the real outcome. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegServiceTest {
    /**
     * Every test gets its own empty directory, so outputs and the pre-written GIF never leak
     * between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so each test's list starts empty.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void missingInputReachesTheFailurePath() throws Exception {
        File out = new File(tmp.getRoot(), "out.mp4");
        CardTemplate job = new CardTemplate();
        // This value comes back as the op argument of onComplete, as the expected "complete false
        // 23 …" string shows.
        job.backgroundColor = 23;
        job.greeting = new File(tmp.getRoot(), "missing.mp4").getAbsolutePath();
        // The title holds the output path, which onComplete reports back as the video argument.
        job.setTitle(out.getAbsolutePath());
        job.scaleY = 1;
        job.translationX = job.translationY = 80;
        run(new Intent().putExtra("FConfig", job));
        // Exactly two events are expected: a missing input gives a completion with ok false, not
        // an onError call.
        assertEquals("[start, complete false 23 " + out.getAbsolutePath() + "]", events.toString());
        // The failed run leaves no output file behind.
        assertFalse(out.exists());
    }

    @Test
    public void queuedCommandsRunBeforeTheMainOneWithoutAPadCommand_andTheGifIsMadeAfresh() throws Exception {
        File clip = new File(tmp.getRoot(), "clip.mp4");
        File out = new File(tmp.getRoot(), "card.mp4");
        File gif = new File(tmp.getRoot(), "card.gif");
        // The GIF of an earlier export of the same card.
        Files.write(gif.toPath(), "old".getBytes());
        // One queued command ("ncon" 1, "con_0") makes the clip from ffmpeg's lavfi test source;
        // the main "ffCmd" then reads that clip. Since the main command needs the clip, the queued
        // command has to run first.
        run(new Intent().putExtra("ffOp", 31).putExtra("ffVOutput", out.getPath()).putExtra("ffGOutput", gif.getPath())
                .putExtra("ncon", 1).putExtra("con_0", new String[]{"-f", "lavfi", "-i", "testsrc=s=32x24:d=1", clip.getPath()})
                .putExtra("ffCmd", new String[]{"-i", clip.getPath(), out.getPath()}));
        // Only the final event is checked, and the op given in "ffOp" comes back unchanged.
        assertEquals("complete true 31 " + out.getPath(), last());
        assertTrue(out.exists());
        byte[] head = new byte[4];
        // The first four bytes must read "GIF8" rather than the "old" written earlier, so the GIF
        // was written again, not left as it was.
        System.arraycopy(Files.readAllBytes(gif.toPath()), 0, head, 0, 4);
        assertEquals("GIF8", new String(head));
    }

    @Test
    public void aHalfOpaqueFilterIsOverlaid() throws Exception {
        File out = new File(tmp.getRoot(), "filtered.mp4");
        CardTemplate job = new CardTemplate();
        job.backgroundColor = 61;
        // Makes a 32 by 24 input clip, matching the translationX and translationY given just
        // below.
        job.greeting = VideoFiles.make(tmp.getRoot(), 32, 24, 1).getAbsolutePath();
        // An ARGB colour: alpha 0x80 is 128 of 255, so the red layer is about half opaque.
        job.marginEnd = 0x80FF0000;
        job.translationX = 32;
        job.translationY = 24;
        job.setTitle(out.getAbsolutePath());
        run(new Intent().putExtra("FConfig", job));
        assertEquals("complete true 61 " + out.getAbsolutePath(), last());
        assertTrue(out.exists());
    }

    /** Hands the job to a new service that reports to this test, and waits until it is done. */
    private void run(Intent job) throws InterruptedException {
        // Only create() runs here, so the listener is attached before the job starts.
        ServiceController<FFmpegService> controller = Robolectric.buildService(FFmpegService.class).create();
        controller.get().setListener(listener());
        // Delivers the job as a start command with flags 0 and start id 1.
        controller.withIntent(job).startCommand(0, 1);
        // The whole job gets a 60 second deadline, after which the loop's assertion fails.
        long end = System.currentTimeMillis() + 60000;
        while (!last().startsWith("complete")) {
            assertTrue("ffmpeg did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // The listener's callbacks may be posted to the main thread, so they only reach events
            // once the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String last() {
        // An empty list gives "", so the wait loop keeps going until the first event arrives.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private FFmpegService.FFmpegListener listener() {
        return new FFmpegService.FFmpegListener() {
            public void onStart() { events.add("start"); }
            // Errors also begin with "complete", so an onError call ends the wait too.
            public void onError(int code) { events.add("complete error " + code); }
            public void onComplete(boolean ok, int op, String video, String gif) {
                events.add("complete " + ok + " " + op + " " + video);
            }
            public void onReady(boolean ready) { }
        };
    }
}
