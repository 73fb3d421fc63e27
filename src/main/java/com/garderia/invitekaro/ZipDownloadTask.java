/*
 * Downloads a list of zip archives one after another on a background thread and unpacks each into
 * a temp directory from FileStorage. It reports start, progress, cancel and outcome to the
 * starting Activity when that Activity implements ZipDownloadListener. fileNames, downloadUrls and
 * sizes are parallel lists read by the same index. An index whose directory already has contents
 * counts as done without downloading. onPostExecute calls onDownloadSuccess only when every
 * per-URL flag is true, and onFailure otherwise.
 */
package com.garderia.invitekaro;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class ZipDownloadTask extends AsyncTask<Void, Integer, Void> {

    private WeakReference<Activity> activityRef;
    private ArrayList<String> downloadUrls;
    private ArrayList<String> fileNames;
    private ArrayList<Integer> fileSizes;
    private FileStorage fileStore;
    /**
     * Holds one result flag per URL, sized in the constructor. fileNames and sizes must be at
     * least as long as downloadUrls.
     */
    private boolean[] succeeded;

    public interface ZipDownloadListener {
        void onFailure();
        void onDownloadProgress(int progress);
        void onDownloadStarted();
        void onDownloadSuccess();
        void onDownloadCancelled();
        void onProgressComplete();
    }

    public ZipDownloadTask(@NonNull Activity activity, @NonNull final ArrayList <String> fileNames,
                           @NonNull final ArrayList<String> downloadUrls, @NonNull ArrayList<Integer> sizes) {
        activityRef = new WeakReference<>(activity);
        this.fileStore = new FileStorage(activity);
        this.fileNames = fileNames;
        this.downloadUrls = downloadUrls;
        this.fileSizes = sizes;
        succeeded = new boolean[downloadUrls.size()];
    }

    /**
     * Downloads the file at the url to destFile.
     *
     * @param url             the url to download asset from
     * @param destFile        the file name to write the downloaded file to
     * @param size            the expected size in bytes, used for progress updates when positive
     * @return true if the download completed without being cancelled
     */
    private boolean downloadFile(String url, @NonNull File destFile, int size) {

        boolean bSucceeded = false;
        InputStream in = null;
        OutputStream out = null;
        HttpsURLConnection urlConnection = null;

        try {
            URL realUrl = new URL(url);
            urlConnection = (HttpsURLConnection) realUrl.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            byte[] buf = new byte[16384];
            long bytesTransferred = 0;
            int len;

            Log.e("ZDTLog", "downloadAssets size : "+ size);
            // 100 * bytesTransferred uses long arithmetic, so large files do not overflow. For
            // example, size 40000 after one 16384-byte chunk gives 40.96, which rounds to 41. A
            // server that sends more than size pushes progress past 100, and onProgressUpdate
            // treats that as complete.
            while (!isCancelled() && (len = in.read(buf, 0, buf.length)) != -1) {

                out.write(buf, 0, len);
                bytesTransferred += len;

                // A size of 0 or less means unknown, so no percentages are sent.
                if(size > 0) {
                    Log.e("ZDTLog", "size : " + size + " bytesTransferred : "+bytesTransferred);
                    float fProgress = (float) (100 * bytesTransferred) / size;
                    int progress = (int)(fProgress + 0.5f);
                    publishProgress(progress);
                }
            }
            Log.e("ZDTLog", "downloadAssets  bytesTransferred : "+ bytesTransferred);
            out.flush();
            // A cancel mid-stream leaves a partial file and returns false.
            bSucceeded = !isCancelled();
        } catch (MalformedURLException e) {
            Log.e("DnldLog", "MalformedURLException caught : " + e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e("DnldLog", "FileNotFoundException caught : " + e.getMessage());
        } catch (IOException e) {
            Log.e("DnldLog", "IOException caught : " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return bSucceeded;
    }

    @Override
    protected Void doInBackground(Void... params) {
        boolean bProgress = false;
        int length = downloadUrls.size();
        for(int i = 0; (i < length && !isCancelled()) ; i++) {

                File dirFile = fileStore.getTempFile(fileNames.get(i));
                String[] assets;

                if(dirFile.exists() && dirFile.isDirectory() && (assets=dirFile.list())!= null && assets.length > 0)
                    bProgress = true;
                else
                    bProgress = false;

                if(!bProgress) {

                    File dnldFile = fileStore.getTempFile(fileNames.get(i) + ".zip");
                    boolean dnldOk = downloadFile(downloadUrls.get(i), dnldFile, fileSizes.get(i));
                    if (dnldOk) {

                        // Marks the download as complete before unzipping, so onProgressComplete
                        // fires even when the size was unknown and no percentages were sent.
                        publishProgress(100);
                        boolean unzipFile = fileStore.unzipFile(dnldFile, dirFile);
                        // A failed unzip removes whatever was extracted, so the next run does not
                        // mistake a partial directory for a finished one.
                        if (!unzipFile) {
                            try {
                                fileStore.deleteRecursive(dirFile);
                            } catch (IOException e1) {
                                // Do nothing.
                            }
                        }
                        bProgress = unzipFile;
                    } else {
                        // try to clear file.
                        if (dnldFile.exists())
                            dnldFile.delete();
                    }

                    // The zip is deleted only after a successful unzip; after a failed download it
                    // was already removed above.
                    succeeded[i] = bProgress;

                    if (bProgress)
                        dnldFile.delete();
                } else {
                    succeeded[i] = true;
                }

        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        boolean bStatus = true;
        for(int i = 0; i < succeeded.length; i++){
            if(!succeeded[i]){
                bStatus = false;
                break;
            }
        }

        Activity activity = activityRef.get();
        Log.e("ZDTLog", "onPostExecute ==> ready : "+ bStatus);
        if(activity != null && !activity.isFinishing() && activity instanceof ZipDownloadListener){
            if(bStatus) {
                Log.e("ZDTLog", "zipdnldtask calling onSuccess!!!");
                ((ZipDownloadListener) activity).onDownloadSuccess();
            } else {
                Log.e("ZDTLog", "zipdnldtask calling onFailure!!!");
                ((ZipDownloadListener) activity).onFailure();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Activity activity = activityRef.get();
        if(activity != null && !activity.isFinishing() && activity instanceof ZipDownloadListener) {
            int progress = values[0];
            Log.e("ZDTLog", "onProgressUpdate progress : "+ progress);
            if (progress >= 100) {
                ((ZipDownloadListener) activity).onProgressComplete();
            } else {
                ((ZipDownloadListener) activity).onDownloadProgress(progress);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Activity activity = activityRef.get();
        if(activity != null && !activity.isFinishing() && activity instanceof ZipDownloadListener){
            ((ZipDownloadListener) activity).onDownloadCancelled();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Activity activity = activityRef.get();
        if(activity != null && !activity.isFinishing() && activity instanceof ZipDownloadListener){
            ((ZipDownloadListener) activity).onDownloadStarted();
        }
    }
}
