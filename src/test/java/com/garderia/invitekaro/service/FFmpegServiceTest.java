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
import java.util.ArrayList;
import java.util.List;

/** FFmpegService hands its jobs to the ffmpeg program and reports the real outcome. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegServiceTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();

    @Test
    public void reverseAndCropWriteTheClipAndMissingInputFails() throws Exception {
        File input = VideoFiles.make(tmp.newFolder(), 160, 120, 2);
        ServiceController<FFmpegService> controller = Robolectric.buildService(FFmpegService.class).create();
        FFmpegService service = controller.get();
        assertTrue(service.isReady());
        service.setListener(listener());

        File reversed = new File(tmp.getRoot(), "reverse.mp4");
        run(controller, job(23, input, reversed));
        assertEquals("complete true 23 " + reversed.getAbsolutePath(), events.get(events.size() - 1));
        assertClip(reversed);

        File cropped = new File(tmp.getRoot(), "cropped.mp4");
        run(controller, job(13, input, cropped));
        assertClip(cropped);

        File none = new File(tmp.getRoot(), "none.mp4");
        run(controller, job(13, new File(tmp.getRoot(), "missing.mp4"), none));
        assertEquals("complete false 13 " + none.getAbsolutePath(), events.get(events.size() - 1));
        assertFalse(none.exists());
    }

    /** 80x60 and about 1.5 s long (the container may round up to the next frame). */
    private static void assertClip(File video) throws Exception {
        String[] p = VideoFiles.probe(video);
        assertEquals("80x60", p[0]);
        assertEquals(1.5, Double.parseDouble(p[1]), 0.15);
    }

    /** A 1.5 s clip from 0.25 s, cropped to 80x60 at (10,20). */
    private static CardTemplate job(int op, File in, File out) {
        CardTemplate t = new CardTemplate();
        t.backgroundColor = op;
        t.greeting = in.getAbsolutePath();
        t.setTitle(out.getAbsolutePath());
        t.scaleX = 0.25f;
        t.scaleY = 1.5f;
        t.translationX = 80;
        t.translationY = 60;
        t.rotation = 10;
        t.alpha = 20;
        return t;
    }

    private void run(ServiceController<FFmpegService> controller, CardTemplate job) throws InterruptedException {
        int before = events.size();
        controller.withIntent(new Intent().putExtra("FConfig", job)).startCommand(0, 1);
        long end = System.currentTimeMillis() + 60000;
        while (!last().startsWith("complete") || events.size() == before) {
            assertTrue("ffmpeg did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String last() {
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    private FFmpegService.FFmpegListener listener() {
        return new FFmpegService.FFmpegListener() {
            public void onStart() { events.add("start"); }
            public void onError(int code) { events.add("complete error " + code); }
            public void onComplete(boolean ok, int op, String video, String gif) {
                events.add("complete " + ok + " " + op + " " + video);
            }
            public void onReady(boolean ready) { }
        };
    }
}
