/*
 * Checks that GalleryActivity lists the media store's images and returns the one picked. The
 * nested provider, registered under MediaStore.AUTHORITY, answers every media query. AsyncTask
 * work is queued in a list through ShadowPausedAsyncTask.overrideExecutor and run by hand, so each
 * test decides whether the query finishes before or after the screen is laid out.
 */
package com.garderia.invitekaro.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.garderia.invitekaro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The gallery lists the device's MediaStore images and videos and returns the one picked. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** The device's media store, holding two images and a video. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes exactly the projection asked for, and each row below has two
            // values, so the query must ask for exactly two columns, path first; MatrixCursor
            // rejects a row of any other length.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The images URI gets b.jpg then a.jpg; any other URI, such as the video one, gets the
            // single mp4.
            String[] paths = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    ? new String[]{"/sdcard/DCIM/b.jpg", "/sdcard/DCIM/a.jpg"} : new String[]{"/sdcard/DCIM/c.mp4"};
            // The second column is a 1-based row number: 1 and 2 for the images, 1 for the video.
            for (int i = 0; i < paths.length; i++) cursor.addRow(new Object[]{paths[i], i + 1});
            return cursor;
        }

        /**
         * Only queries are served; the remaining operations return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void returnsThePickedImage() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // The media query ends after the screen's first frame, as on a device.
        List<Runnable> background = new ArrayList<>();
        // Tasks are collected instead of run, so the activity's setup completes before any media
        // arrives.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        background.forEach(Runnable::run);
        // Running the queued tasks and then idling delivers their results on the main thread,
        // after the first frame.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.grid);
        // Two rows means only the two images are on the default tab; the video is not listed
        // there.
        assertEquals(2, grid.getChildCount());

        // Nothing is selected on the images tab, so "next" returns nothing.
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.no_image_selected), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Child 1 is a.jpg because the provider returns b.jpg first; tapping an image picks it and
        // finishes at once.
        grid.getChildAt(1).findViewById(R.id.image).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[]{"/sdcard/DCIM/a.jpg"}, shadowOf(activity).getResultIntent().getStringArrayExtra("paths"));
        // The result carries the path in a one-element array plus isImg true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("isImg", false));
    }

    @Test
    public void mediaLoadedBeforeThePagesAreLaidOutIsListed() {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Stopping after create and start lets the media load before resume and layout.
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).create().start();
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        GalleryActivity activity = controller.resume().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Media that arrived before the pages were laid out must still show both images.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.grid)).getChildCount());
    }
}
