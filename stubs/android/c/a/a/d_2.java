// Stand-in for the FFmpeg wrapper library's response handler (not served), under the shrunk name
// FFmpegService uses: a = start, b = finish, c = one line of ffmpeg's output, d = success with the
// whole output, e = failure with the whole output. e_2 calls them on the main thread.
package c.a.a;

public interface d_2 {
    void a();

    void b();

    void c(String message);

    void d(String message);

    void e(String message);
}
