package com.garderia.invitekaro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The video editor: an effect and the final crop are made by ffmpeg through FFmpegService. */
@RunWith(RobolectricTestRunner.class)
public class CamFFmpegActivity2Test {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reverseEffectThenCropReturnsTheResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File input = VideoFiles.make(tmp.getRoot(), 160, 120, 2);
        DataSource source = DataSource.toDataSource(app, Uri.fromFile(input));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
        FFmpegHost host = new FFmpegHost();

        Intent intent = new Intent(app, CamFFmpegActivity2.class)
                .putExtra("fp", input).putExtra("ar", 1.0).putExtra("type", "t");
        ActivityController<CamFFmpegActivity2> controller = Robolectric.buildActivity(CamFFmpegActivity2.class, intent).setup();
        CamFFmpegActivity2 activity = controller.get();
        // The player is prepared: the host's player reports the video size ffmpeg gave it.
        CropSupportingVideoView video = activity.findViewById(R.id.video_view);
        MediaPlayer player = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 160);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 120);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        // The 160x120 clip covers the 320 px square frame: scaled by 8/3 and centred.
        assertEquals(427, video.getWidth());
        assertEquals(-53.5f, video.getX(), 0.01f);

        activity.findViewById(R.id.action_effect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.filter_rv);
        strip.getChildAt(1).performClick(); // Reverse
        ProgressBar progress = activity.findViewById(R.id.progress);
        host.runNextJob(() -> progress.getVisibility() != View.VISIBLE);
        File reversed = new File(shadowOf(video).getVideoPath());
        assertTrue(reversed.getName().endsWith("reverse.mp4"));
        assertClip(reversed);

        strip.getChildAt(0).performClick(); // Original
        activity.findViewById(R.id.done).performClick();
        host.runNextJob(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertClip(new File(shadowOf(activity).getResultIntent().getStringExtra("result")));
    }

    /** The visible 120x120 part of the frame, over the whole 2 s trim range. */
    private static void assertClip(File video) throws Exception {
        String[] p = VideoFiles.probe(video);
        assertEquals("120x120", p[0]);
        assertEquals(2.0, Double.parseDouble(p[1]), 0.15);
    }
}
