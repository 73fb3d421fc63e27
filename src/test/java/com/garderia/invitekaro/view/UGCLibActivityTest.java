/*
 * Runs UGCLibActivity for the birthday group against StubServer. The list shows one video, and
 * picking it downloads the file and starts CamFFmpegActivity2 for a result. The editor's result is
 * then passed back to this screen's caller as a video. Storage permission and a mounted external
 * state come first because the picked video is written to a file.
 */
package com.garderia.invitekaro.view;

import static com.garderia.invitekaro.Cards.awaitMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.StubServer;

/** The video library: a group's videos from the server, the picked one downloaded for the editor. */
@RunWith(RobolectricTestRunner.class)
public class UGCLibActivityTest {

    @Test
    public void picksAVideoOfTheGroupAndOpensItInTheEditor() throws Exception {
        StubServer.start();
        StubServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UGCLibActivity.class)
                .putExtra("group", "birthday").putExtra("type", "b").putExtra("w", 16d).putExtra("h", 9d);
        UGCLibActivity activity = Robolectric.buildActivity(UGCLibActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        awaitMain(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.selection).performClick();
        // peek lets the test wait for the start without consuming it; the following get then takes
        // it.
        awaitMain(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CamFFmpegActivity2.class.getName(), editor.getComponent().getClassName());
        assertEquals(16 / 9d, editor.getDoubleExtra("ar", 0), 1e-9);
        File picked = (File) editor.getSerializableExtra("fp");
        // The file handed over as fp holds exactly the server clip's bytes, so the download is
        // complete before the editor starts.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/clip.mp4")), Files.readAllBytes(picked.toPath()));

        // The editor's result goes back to the caller as a video.
        shadowOf(activity).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("result", "/x/out.mp4"));
        // A RESULT_OK carrying a result path makes the activity finish with that path and img set
        // to false. Because the default passed is true, the extra has to be present and false.
        assertTrue(activity.isFinishing());
        assertEquals("/x/out.mp4", shadowOf(activity).getResultIntent().getStringExtra("result"));
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("img", true));
    }
}
