package com.garderia.invitekaro.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Test videos and images made by the ffmpeg program, and their size and length read back by ffprobe. */
public final class VideoFiles {
    private VideoFiles() { }

    /** A test-pattern clip of the given size and whole seconds, 10 frames a second. */
    public static File make(File dir, int width, int height, int seconds) throws IOException, InterruptedException {
        // Always named in.mp4. A second clip in the same dir replaces the first.
        File out = new File(dir, "in.mp4");
        // yuv420p is the pixel format most decoders accept. At 10 frames a second, 2 seconds is 20
        // frames.
        exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + width + "x" + height + ":rate=10",
                "-t", "" + seconds, "-pix_fmt", "yuv420p", out.getAbsolutePath());
        return out;
    }

    /** A one-colour PNG image of the given size. */
    public static File image(File dir, String name, String color, int size) throws IOException, InterruptedException {
        File out = new File(dir, name);
        // One frame. The format follows the name's extension, so the name should end in .png.
        exec("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=" + color + ":s=" + size + "x" + size,
                "-frames:v", "1", out.getAbsolutePath());
        return out;
    }

    /** "WxH", then the length in seconds. */
    public static String[] probe(File video) throws IOException, InterruptedException {
        // nw=1:nk=1 prints bare values one per line: width, height, then duration. For example,
        // "320\n240\n2.000000" gives {"320x240", "2.000000"}.
        String[] v = exec("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:format=duration", "-of", "default=nw=1:nk=1", video.getAbsolutePath())
                .trim().split("\\s+");
        return new String[]{v[0] + "x" + v[1], v[2]};
    }

    private static String exec(String... cmd) throws IOException, InterruptedException {
        // stderr is merged so one read drains everything. Reading before waitFor keeps the process
        // from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with the command and its output.
        if (p.waitFor() != 0) throw new IOException(String.join(" ", cmd) + ": " + out);
        return out;
    }
}
