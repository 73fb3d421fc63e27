// Stand-in for the FFmpeg wrapper library (not served), under the shrunk name FFmpegService uses:
// c(ctx) gives the one instance, d() tells whether the ffmpeg program can run here, and
// b(args, handler) runs Debian's `ffmpeg` program (found on PATH) with the given arguments on a
// background thread. The handler hears of the start at once, then on the main thread of each
// output line, of success (exit code 0) or failure with the whole output, and last of the finish.
package c.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class e_2 {
    private static e_2 instance;

    private final File program;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private e_2(File program) {
        this.program = program;
    }

    public static synchronized e_2 c(Context context) {
        if (instance == null) {
            instance = new e_2(findProgram());
        }
        return instance;
    }

    /** True when an executable ffmpeg is on PATH. */
    public boolean d() {
        return program != null;
    }

    /** Runs ffmpeg with args; a missing command or program throws before anything starts. */
    public void b(String[] args, d_2 handler) {
        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("no ffmpeg command given");
        }
        if (program == null) {
            throw new IllegalStateException("ffmpeg is not installed");
        }
        final List<String> command = new ArrayList<>();
        command.add(program.getAbsolutePath());
        command.addAll(Arrays.asList(args));
        handler.a();
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success;
            try {
                Process process = new ProcessBuilder(command)
                        .redirectErrorStream(true)
                        .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                        .start();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(() -> handler.c(progress));
                    }
                }
                success = process.waitFor() == 0;
            } catch (IOException e) {
                output.append(e);
                success = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                output.append(e);
                success = false;
            }
            final boolean succeeded = success;
            final String result = output.toString();
            mainHandler.post(() -> {
                if (succeeded) {
                    handler.d(result);
                } else {
                    handler.e(result);
                }
                handler.b();
            });
        }, "ffmpeg").start();
    }

    private static File findProgram() {
        String path = System.getenv("PATH");
        if (path == null) return null;
        for (String dir : path.split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute()) return file;
        }
        return null;
    }
}
