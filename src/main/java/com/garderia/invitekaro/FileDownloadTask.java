/*
 * Downloads the resource at the first given HTTPS URL into a local file on a background thread and
 * reports the outcome to the starting activity. Bytes stream through a 16 KB buffer, cancellation
 * is checked before each read, and the main-thread callbacks pass the result on if the activity
 * implements DownloadListener.
 */
package com.garderia.invitekaro;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class FileDownloadTask extends AsyncTask<URL, Void, Void> {

    /**
     * Held weakly so a running download does not keep a closed activity in memory.
     */
    private WeakReference<Activity> activityRef;
    private boolean success = false;
    private String outputPath;

    public interface DownloadListener {
        void onDownloadFinished(String path, boolean success, boolean cancelled);
    }

    public FileDownloadTask(Activity activity, String outputPath) {
        this.activityRef = new WeakReference<>(activity);
        this.outputPath = outputPath;
    }

    private void notifyActivity(boolean cancelled) {
        Activity activity = activityRef.get();
        // Results for an activity that is gone or finishing are dropped.
        if (activity == null || activity.isFinishing()) return;
        if (activity instanceof DownloadListener) {
            ((DownloadListener) activity).onDownloadFinished(outputPath, success, cancelled);
        }
    }

    @Override
    protected Void doInBackground(URL... params) {
        HttpsURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            // Only params[0] is used, and it must be an https URL: any other connection type makes
            // this cast throw ClassCastException, which is not caught here.
            connection = (HttpsURLConnection) params[0].openConnection();
            input = new BufferedInputStream(connection.getInputStream());
            output = new BufferedOutputStream(new FileOutputStream(outputPath));

            byte[] buffer = new byte[16384];
            int bytesRead;
            while (!isCancelled() && (bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            output.flush();
            // A cancel during the loop stops reading early and counts as failure.
            success = !isCancelled();

        } catch (FileNotFoundException e) {
            success = false;
            Log.e("DnldLog", "FileNotFoundException caught : " + e.getMessage());
        } catch (IOException e) {
            success = false;
            Log.e("DnldLog", "IOException caught : " + e.getMessage());
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException e) {
            }
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        super.onCancelled(aVoid);
        notifyActivity(true);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        notifyActivity(false);
    }
}
