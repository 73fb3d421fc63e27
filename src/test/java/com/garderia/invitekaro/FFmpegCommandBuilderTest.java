/*
 * Checks that the command lines built by FFmpegCommandBuilder actually run under the ffmpeg and
 * ffprobe executables on the PATH. Inputs are generated on the fly from lavfi sources into a JUnit
 * temporary folder through make. The builder's padding command, its concat commands and then its
 * main command are run in that order through run, and the result is measured with probe. The last
 * test runs no executable and only checks that an overlay given to an empty builder is refused
 * with an exact message.
 */
package com.garderia.invitekaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The card export command: built by FFmpegCommandBuilder, run by Debian's ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegCommandBuilderTest {
    /**
     * TemporaryFolder gives each test its own directory, so names such as bg.png, reused by two
     * tests, never collide.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Prefixes every call with -nostdin, so ffmpeg never waits on the console, and -v error, which
     * keeps the output to errors only; stderr is merged into stdout so one read collects all of
     * it.
     */
    private String run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The 60-second limit bounds a hung encode; on timeout the process is killed and the test
        // fails, naming the full command.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("ffmpeg did not end: " + String.join(" ", cmd));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The command line and its output form the assertion message, so a non-zero exit shows
        // both.
        assertEquals(String.join(" ", cmd) + "\n" + out, 0, p.exitValue());
        return out;
    }

    /**
     * default=nw=1:nk=1 prints bare values one per line, without section wrappers or keys, so
     * width,height comes back as "320\n240"; trim drops the trailing newline, and neither stderr
     * nor the exit code is checked.
     */
    private String probe(File f, String streams, String entries) throws Exception {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", streams, "-show_entries", entries,
                "-of", "default=nw=1:nk=1", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    /**
     * The output path is appended last because ffmpeg takes its final argument as the output file;
     * the path is returned for the builder's input calls.
     */
    private String make(String name, String... args) throws Exception {
        String path = new File(tmp.getRoot(), name).getPath();
        List<String> a = new ArrayList<>(Arrays.asList(args));
        a.add(path);
        run(a.toArray(new String[0]));
        return path;
    }

    @Test
    public void cardWithBackgroundStickerMaskedLoopedVideoAndMusic_exportsAVideo() throws Exception {
        String bg = make("bg.png", "-f", "lavfi", "-i", "color=c=red:s=64x48", "-frames:v", "1");
        String sticker = make("st.png", "-f", "lavfi", "-i", "color=c=blue:s=16x16", "-frames:v", "1");
        // format=rgba keeps the half-transparent alpha of the white mask in the PNG.
        String mask = make("mask.png", "-f", "lavfi", "-i", "color=c=white@0.5:s=160x120,format=rgba", "-frames:v", "1");
        // One second at 10 frames per second with a 440 Hz tone; -shortest ends the file with the
        // shorter of the two streams.
        String clip = make("clip.mp4", "-f", "lavfi", "-i", "testsrc=s=32x24:r=10:d=1",
                "-f", "lavfi", "-i", "sine=f=440:d=1", "-pix_fmt", "yuv420p", "-shortest");
        String song = make("song.m4a", "-f", "lavfi", "-i", "sine=f=660:d=3");

        FFmpegCommandBuilder b = new FFmpegCommandBuilder();
        b.addImageInput(bg, 0, 320, 240, false, 0, 0, false);
        b.addImageInput(sticker, 30, 40, 20, true, 10, 10, false);
        b.addVideoInput(clip, mask, 160, 120, 20, 20, 2, 50, true, true);
        b.addAudioClip(song, 500, 2500, 80);
        File out = new File(tmp.getRoot(), "card.mp4");
        String[] main = b.buildFFmpegCommand(out.getPath(), 2000);

        // The padding step must leave clip_apad.mp4 beside the clip, and exactly one concat
        // command is expected, run before the main command.
        run(b.getPaddingArgs());
        assertTrue(new File(tmp.getRoot(), "clip_apad.mp4").exists());
        assertEquals(1, b.getConcatCommands().size());
        for (String[] concat : b.getConcatCommands()) run(concat);
        run(main);

        // The output takes the 320x240 passed to the first image input, not the 64x48 of the PNG
        // itself.
        assertEquals("320\n240", probe(out, "v:0", "stream=width,height"));
        double seconds = Double.parseDouble(probe(out, "v:0", "format=duration"));
        // The card was asked for as 2000 ms, so the 1.7 to 2.6 second window allows for rounding
        // on either side.
        assertTrue("duration " + seconds, seconds > 1.7 && seconds < 2.6);
        // "a" selects every audio stream and prints one line each, so a single "audio" line means
        // exactly one audio stream.
        assertEquals("audio", probe(out, "a", "stream=codec_type"));
    }

    @Test
    public void withoutAudio_theLastOverlayIsTheOutputAndNothingIsPadded() throws Exception {
        String bg = make("bg.png", "-f", "lavfi", "-i", "color=c=green:s=64x48", "-frames:v", "1");
        String sticker = make("st.png", "-f", "lavfi", "-i", "color=c=yellow:s=16x16", "-frames:v", "1");
        FFmpegCommandBuilder b = new FFmpegCommandBuilder();
        b.addImageInput(bg, 0, 64, 48, false, 0, 0, false);
        b.addImageInput(sticker, 90, 20, 10, true, 5, 5, false);
        File out = new File(tmp.getRoot(), "still.mp4");
        String[] main = b.buildFFmpegCommand(out.getPath(), 1000);
        // With no audio clip and no video input added, getPaddingArgs gives null, so there is
        // nothing to pad.
        assertNull(b.getPaddingArgs());

        // -frames:v 5 caps the encode at five video frames; withOutputOptions places it before the
        // output path.
        run(withOutputOptions(main, "-frames:v", "5"));
        // Selector "0" is the first stream of any type, and it must be video.
        assertEquals("video", probe(out, "0", "stream=codec_type"));
    }

    @Test
    public void anOverlayWithNoBaseIsRefused() {
        // fail() throws AssertionError, which is not an Exception, so it escapes the catch and
        // fails the test if nothing was thrown.
        try {
            new FFmpegCommandBuilder().addImageInput("st.png", 0, 10, 10, true, 0, 0, false);
            fail();
        } catch (Exception e) {
            assertEquals("no base present for overlay", e.getMessage());
        }
    }

    private static String[] withOutputOptions(String[] cmd, String... options) {
        // options for the output go just before its path, the command's last argument
        List<String> all = new ArrayList<>(Arrays.asList(cmd));
        // For example, ["-i","x","out.mp4"] with ("-frames:v","5") becomes
        // ["-i","x","-frames:v","5","out.mp4"].
        all.addAll(all.size() - 1, Arrays.asList(options));
        return all.toArray(new String[0]);
    }
}
