package com.garderia.invitekaro.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.service.FFmpegHost;
import com.garderia.invitekaro.service.VideoFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The slide show: images cross-fade into one video made by ffmpeg, then open in the editor. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegSlideShowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rendersTheImagesAndOpensTheEditor() throws Exception {
        File out = new File(tmp.getRoot(), "slides.mp4");
        ShadowActivity.IntentForResult editor = render(out, VideoFiles.image(tmp.getRoot(), "a.png", "red", 320).getPath(),
                VideoFiles.image(tmp.getRoot(), "b.png", "blue", 320).getPath());
        assertEquals(CamFFmpegActivity2.class.getName(), editor.intent.getComponent().getClassName());
        // The output reaches the editor as the "fp" extra and must be the same file passed in as
        // "opFile".
        assertEquals(out, editor.intent.getSerializableExtra("fp"));
        // Each image shows 5 s and the second starts at 4 s; the frame is the 320 px screen width.
        String[] probe = VideoFiles.probe(out);
        assertEquals("320x320", probe[0]);
        // 4 s start of the second image plus its 5 s gives 9 s; the 0.15 s margin absorbs rounding
        // in the probed duration.
        assertEquals(9.0, Double.parseDouble(probe[1]), 0.15);
    }

    @Test
    public void aSingleImageRendersOnItsOwn() throws Exception {
        File out = new File(tmp.getRoot(), "slide.mp4");
        assertEquals(out, render(out, VideoFiles.image(tmp.getRoot(), "a.png", "red", 320).getPath()).intent.getSerializableExtra("fp"));
        // With one image there is no second start, so the video lasts only that image's 5 s.
        assertEquals(5.0, Double.parseDouble(VideoFiles.probe(out)[1]), 0.15);
    }

    /** Opens the slide show on the images, taps done, runs the ffmpeg job and returns the screen it starts next. */
    private static ShadowActivity.IntentForResult render(File out, String... images) throws Exception {
        FFmpegHost host = new FFmpegHost();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FFmpegSlideShow.class)
                .putExtra("paths", images).putExtra("opFile", out.getPath()).putExtra("ar", 1.0).putExtra("type", "s");
        FFmpegSlideShow activity = Robolectric.buildActivity(FFmpegSlideShow.class, intent).setup().get();
        activity.findViewById(R.id.done).performClick();
        // The job's run ends only once the activity has started the editor for a result, so the
        // next line has a started screen to read.
        host.runNextJob(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }
}
