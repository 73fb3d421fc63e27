/*
 * Queries the MediaStore off the main thread for image, video or audio file paths, newest first,
 * and passes them to a listener on the main thread. The media code chooses which queries run and
 * which callback fires. The result array holds images at index 0, videos at 1 and audio
 * attachments at 2; slots that were not queried stay null. The context is held weakly so a pending
 * task does not keep it alive.
 */
package com.garderia.invitekaro;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.garderia.invitekaro.model.Attachment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GalleryLoadTask extends AsyncTask<Void, Void, Object[]>
{
    //73: images and videos, 89: images, 97: videos, 83: audio
    private int mediaType;

    /**
     * Held strongly, unlike the context, so it stays reachable for as long as the task is.
     */
    private MediaListener listener;

    private WeakReference<Context> contextRef;

    public GalleryLoadTask(Context context, MediaListener listener, int mediaType)
    {
        Log.e("GalleryDataLoadTask LOG","DataLoadTask instantiated");
        this.contextRef = new WeakReference<>(context);

        this.listener = listener;

        this.mediaType = mediaType;
    }

    @Override
    protected Object[] doInBackground(Void... params)
    {
        Log.e("GalleryDataLoadTask LOG","BACKGROUND TASK STARTED");
        // Fixed slots per media kind, so onPostExecute can read them by the same code.
        Object[] data = new Object[3];

        Context context = contextRef.get();

        // Code 73 runs both this query and the video query below, filling two slots.
        if (context != null && (mediaType == 73 || mediaType == 89))
        {
            String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };

            Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // Sorting by date_added descending puts the newest media first.
            Cursor cur = context.getContentResolver().query(images, projection, null, null, "date_added DESC");

            if (cur != null)
            {
                // Sized to the row count; cancellation ends the loop early, and that partial
                // result is replaced by null below.
                ArrayList<String> arrayList = new ArrayList<>(cur.getCount());

                while (!isCancelled() && cur.moveToNext())
                {
                    // Only the file path column is read from each row.
                    arrayList.add(cur.getString(cur.getColumnIndex(projection[0])));
                }

                data[0] = arrayList;

                cur.close();
            }
        }

        if (context != null && (mediaType == 73 || mediaType == 97))
        {
            String[] projection = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };

            Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            Cursor cur = context.getContentResolver().query(video, projection, null, null, "date_added DESC");

            if (cur != null)
            {
                ArrayList<String> arrayList = new ArrayList<>(cur.getCount());

                while (!isCancelled() && cur.moveToNext())
                {
                    arrayList.add(cur.getString(cur.getColumnIndex(projection[0])));
                }

                data[1] = arrayList;

                cur.close();
            }
        }

        if (context != null && mediaType == 83)
        {
            String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media._ID };

            Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            Cursor cur = context.getContentResolver().query(audio, projection, null, null, "date_added DESC");

            if (cur != null)
            {
                ArrayList<Attachment> arrayList = new ArrayList<>(cur.getCount());

                while (!isCancelled() && cur.moveToNext())
                {
                    // Each audio row becomes an attachment marked as uploaded that carries only
                    // its path.
                    Attachment attach = new Attachment();
                    attach.setUploaded(true);
                    attach.setPath(cur.getString(cur.getColumnIndex(projection[0])));
                    arrayList.add(attach);
                }

                data[2] = arrayList;

                cur.close();
            }
        }

        // A cancelled task returns null instead of partial lists.
        data = isCancelled() ? null : data;

        Log.e("GalleryDataLoadTask LOG","BACKGROUND TASK FINISHED");

        return data;
    }

    @Override
    protected void onPostExecute(Object[] result)
    {
        Log.e("GalleryDataLoadTask LOG","ON POST EXECUTE CALLED");

        // Each code maps to one callback; any other code calls none.
        if (listener != null)
        {
            switch (mediaType)
            {
                case 73:
                    listener.onImageAndVideoPaths((ArrayList<String>)result[0], (ArrayList<String>)result[1]);
                    break;
                case 97:
                    listener.onVideoPaths((List<String>)result[1]);
                    break;
                case 89:
                    listener.onImagePaths((List<String>)result[0]);
                    break;
                case 83:
                    listener.onAudioItems((List<Attachment>) result[2]);
                    break;
            }
        }
    }

    /**
     * Lists arrive newest first; a list is null when its query returned no cursor or the context
     * was already collected.
     */
    public interface MediaListener
    {
        void onVideoPaths(List<String> videoPaths);

        void onAudioItems(List<Attachment> audioItems);

        void onImageAndVideoPaths(List<String> imagePaths, List<String> videoPaths);

        void onImagePaths(List<String> imagePaths);
    }
}
