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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.Cards;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.CardTemplate;
import com.garderia.invitekaro.service.FFmpegHost;
import com.garderia.invitekaro.service.VideoFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The video editor: an effect and the final crop are made by ffmpeg through FFmpegService; a clip goes into the card. */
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
        CamFFmpegActivity2 activity = prepared(intent);
        CropSupportingVideoView video = activity.findViewById(R.id.video_view);
        // The 160x120 clip covers the 320 px square frame: scaled by 8/3 and centred.
        assertEquals(427, video.getWidth());
        assertEquals(-53.5f, video.getX(), 0.01f);

        activity.findViewById(R.id.action_effect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The effects panel takes the trim panel's place; the trim panel is kept, hidden.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment_trim").isHidden());
        RecyclerView strip = activity.findViewById(R.id.filter_rv);
        strip.getChildAt(1).performClick(); // Reverse
        ProgressBar progress = activity.findViewById(R.id.progress);
        host.runNextJob(() -> progress.getVisibility() != View.VISIBLE);
        File reversed = new File(shadowOf(video).getVideoPath());
        assertTrue(reversed.getName().endsWith("reverse.mp4"));
        assertClip(reversed);
        // No colour filter: the reversed clip is the result, and the library hands it to the form.
        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(reversed.getPath(), result.getStringExtra("result"));
        Cards.open("wed-chr-1");
        FormActivity form = Robolectric.buildActivity(FormActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment bride = form.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        bride.onActivityResult(11, Activity.RESULT_OK, result.putExtra("img", false));
        bride.getView().findViewById(R.id.proceed).performClick();
        assertEquals(reversed.getPath(), CardActivity.getMidItem("m1").getString("vurl"));

        // Back on the original after an effect, and dragged to the frame's right edge: the crop
        // job takes the region now shown, 107 px / (8/3) from the left, and makes the result.
        CamFFmpegActivity2 crop = prepared(intent);
        crop.findViewById(R.id.action_effect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView effects = crop.findViewById(R.id.filter_rv);
        effects.getChildAt(1).performClick();
        host.runNextJob(() -> crop.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        effects.getChildAt(0).performClick();
        crop.findViewById(R.id.video_view).setTranslationX(-107);
        crop.findViewById(R.id.done).performClick();
        List<Intent> jobs = shadowOf(app).getAllStartedServices();
        assertEquals(40.125f, ((CardTemplate) jobs.get(jobs.size() - 1).getParcelableExtra("FConfig")).rotation, 0.01f);
        host.runNextJob(() -> crop.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertClip(new File(shadowOf(crop).getResultIntent().getStringExtra("result")));
    }

    /** The editor, its player prepared: the host's player reports the video size ffmpeg gave it. */
    private static CamFFmpegActivity2 prepared(Intent intent) {
        CamFFmpegActivity2 activity = Robolectric.buildActivity(CamFFmpegActivity2.class, intent).setup().get();
        MediaPlayer player = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(player), "videoWidth", 160);
        ReflectionHelpers.setField(shadowOf(player), "videoHeight", 120);
        shadowOf((CropSupportingVideoView) activity.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The visible 120x120 part of the frame, over the whole 2 s trim range. */
    private static void assertClip(File video) throws Exception {
        String[] p = VideoFiles.probe(video);
        assertEquals("120x120", p[0]);
        assertEquals(2.0, Double.parseDouble(p[1]), 0.15);
    }
}
