/*
 * Fetches card templates, category groups, favorites, purchases, purchase status, a config object,
 * reminders and subscription plans from a remote service. It keeps them in lists and maps with
 * per-list paging state and reports every outcome through one registered TemplateCallback. Most
 * queries run as a CardQueryTask on the thread pool, which reads JSON in the background and merges
 * it into the shared fields in onPostExecute; reminders and plans go through Retrofit calls
 * instead. Images, GIFs and GIF videos load through worker tasks. The target view tracks each task
 * through a marker drawable or file holding a weak reference to it, so a newer request can cancel
 * an older one for the same view. Image bytes pass through a byte-counted LruCache and a disk
 * cache that the constructor opens off the main thread.
 */
package com.garderia.invitekaro;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.collection.ArrayMap;

import com.garderia.invitekaro.model.InviteEvent;
import com.garderia.invitekaro.service.MintApiService;
import com.garderia.invitekaro.view.GifVideoView;
import com.google.firebase.auth.FirebaseUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Build with a byte budget and the application context, then register a callback with setCallback.
 * Every delivery checks the callback for null and drops the result when none is set.
 */
public class TemplateLoader {

    /**
     * Built lazily by ensureUploadService and used only by uploadMedia; kept apart from apiService
     * although both use the same base URL.
     */
    private MintApiService uploadService;

    /**
     * Built lazily by ensureApiService on the first reminders or plans request.
     */
    private MintApiService apiService;

    // download disk cache
    private volatile DiskCache diskCache;
    /**
     * Byte budget of the memory cache; the disk cache is opened with five times this, e.g. 4194304
     * gives 20971520 to DiskCache.getInstance.
     */
    private int cacheSize;
    // download memory cache
    private LruCache<String, byte[]> memoryCache;
    /**
     * Kept for FileStorage and for DiskCache.getInstance when the disk cache is (re)opened.
     */
    private Context appContext;

    private TemplateCallback callback;
    private FileStorage fileStorage;

    /**
     * Purchased cards received so far: a first-page response replaces the list, a load-more
     * response appends to the same list object.
     */
    private List<JSONObject> purchasedCards;
    /**
     * Card ids from the latest purchase-status response; reused by getPurchaseStatus while
     * non-empty unless a refresh is asked for.
     */
    private String[] purchasedCardIds;
    /**
     * Plans from the latest successful plans response, handed to the callback as query type 17.
     */
    private List<JSONObject> subscriptionPlans;
    /**
     * Favorite templates received so far, replaced on a first page and appended on load-more, like
     * purchasedCards.
     */
    private List<JSONObject> favoriteTemplates;
    /**
     * Parsed config object from query type 13; returned from memory by getConfigJson unless
     * refresh is true.
     */
    private JSONObject configJson;
    private boolean configLoading;

    /**
     * True while a plans call is in flight; cleared on every response and failure path of that
     * call.
     */
    private boolean subscriptionLoading = false;
    /**
     * Created on the first getPurchasedCards call and shared by every later purchases request and
     * response.
     */
    private PagingState purchasePaging;
    /**
     * Created on the first getFavTemplates call and shared by every later favorites request and
     * response.
     */
    private PagingState favoritesPaging;

    /**
     * Keyed by category and group concatenated, e.g. "wedding" and "haldi" give "weddinghaldi";
     * the same key is built in getTemplatesOfGroup and in CardQueryTask.
     */
    private ArrayMap<String, List<JSONObject>> templatesByGroup;
    /**
     * Keyed by the category code read from the groups response, not by the string the caller asked
     * for.
     */
    private ArrayMap<String, String[]> groupsByCategory;
    /**
     * Scheduled events keyed by owner uid, one per owner; a later scheduled event of the same
     * owner replaces the earlier one.
     */
    private ArrayMap<String, InviteEvent> singleReminders;
    /**
     * Unscheduled events grouped by owner uid, each list in response order.
     */
    private ArrayMap<String, List<InviteEvent>> groupedReminders;
    /**
     * One PagingState per templates key, created by getTemplatesOfGroup before its first request
     * so the response always finds it.
     */
    private ArrayMap<String, PagingState> groupPaging;

    /**
     * Set after a reminders call is enqueued; while true, getAllReminders returns at once without
     * a callback.
     */
    private boolean remindersLoading;
    /**
     * True while a groups request for that category is in flight; a missing entry or false lets
     * getAllGroupsOfCategory start a new one.
     */
    private ArrayMap<String, Boolean> categoryGroupsRequested;

    /**
     * Page bookkeeping for one paged list. currentPage counts pages received and doubles as the
     * zero-based index of the next page to request. totalPages comes from the last response's
     * metadata, and 0 means not yet known.
     */
    public class PagingState {
        public boolean loading;
        public int totalPages;
        public int currentPage;

        /**
         * Leaves loading untouched; callers reset only after checking that loading is false.
         */
        public void reset() {
            currentPage = 0;
            totalPages = 0;
        }
    }

    // video downloading stuff
    protected boolean videoPaused = false;
    private final Object videoLock = new Object();

    // image fetching stuff
    protected boolean imagePaused = false;
    private final Object imageLock = new Object();

    /**
     * Animates the drawable's alpha from 0 to 255 over 400 ms. Callers set alpha 0 before putting
     * the drawable on the view, so it never shows at full opacity first.
     */
    private void fadeIn(Drawable drawable) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(drawable, PropertyValuesHolder.ofInt("alpha", 0, 255));
        animator.setTarget(drawable);
        animator.setDuration(400);
        animator.start();
    }

    /**
     * Marker file given to a GifVideoView while its download runs. It carries the final target
     * path plus a weak reference to the task, so getVideoTask can find the task from the view
     * without the view keeping it alive.
     */
    private class DownloadTaskFile extends File {

        private final WeakReference<VideoDownloadTask> taskRef;

        public DownloadTaskFile(String path, VideoDownloadTask videoDownloadTask) {
            super(path);
            taskRef = new WeakReference<>(videoDownloadTask);
        }

        public VideoDownloadTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Shows the caller's thumbnail while an ImageWorkerTask runs and lets getImageTask find that
     * task from the ImageView.
     */
    public class BitmapTaskDrawable extends BitmapDrawable {

        private final WeakReference<ImageWorkerTask> taskRef;

        public BitmapTaskDrawable(Resources res, Bitmap bitmap, ImageWorkerTask imageWorkerTask) {
            super(res, bitmap);
            taskRef = new WeakReference<>(imageWorkerTask);
        }

        public ImageWorkerTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Animated placeholder decoded from the gif_placeholder resource that also marks the view with
     * its ImageWorkerTask. The constructor throws IOException when the resource cannot be decoded
     * as a GIF.
     */
    public class GifTaskDrawable extends GifDrawable {

        private final WeakReference<ImageWorkerTask> taskRef;

        public GifTaskDrawable(Resources res, ImageWorkerTask imageWorkerTask) throws IOException {
            super(res, R.drawable.gif_placeholder);
            taskRef = new WeakReference<>(imageWorkerTask);
        }

        public ImageWorkerTask getTask() {
            return taskRef.get();
        }
    }

    /**
     * Returns a task only while the view still holds a marker file. Once onPostExecute or
     * loadGifVideo sets a real File, the result is null and the view no longer counts as busy.
     */
    private VideoDownloadTask getVideoTask(GifVideoView gifView) {
        if (gifView != null) {
            File f = gifView.getFile();
            if (f instanceof DownloadTaskFile) {
                return ((DownloadTaskFile) f).getTask();
            }
        }
        return null;
    }

    /**
     * Returns a task only while the view shows one of the two marker drawables; any other
     * drawable, or a task already collected, yields null.
     */
    private ImageWorkerTask getImageTask(ImageView imageView) {
        if (imageView != null) {
            Drawable d = imageView.getDrawable();
            if (d instanceof BitmapTaskDrawable) {
                return ((BitmapTaskDrawable) d).getTask();
            } else if (d instanceof GifTaskDrawable) {
                return ((GifTaskDrawable) d).getTask();
            }
        }
        return null;
    }

    /**
     * Downloads one URL into the cache file on a pool thread, then hands the file to the view if
     * the view still tracks this task.
     */
    private class VideoDownloadTask extends AsyncTask<Void, Void, Void> {

        File file;
        String url;
        WeakReference<GifVideoView> viewRef;

        /**
         * urlParts is accepted but not kept; the target file was already built from it by
         * loadGifVideo.
         */
        public VideoDownloadTask(GifVideoView view, File file, String url, String[] urlParts) {
            this.file = file;
            this.url = url;
            viewRef = new WeakReference<>(view);
        }

        /**
         * The view counts only if it is still alive and its marker file still points at this task.
         * If the view was reused for another URL, its new marker points at another task and this
         * result is dropped.
         */
        private GifVideoView getAttachedView() {
            GifVideoView view = viewRef.get();
            VideoDownloadTask task = getVideoTask(view);
            if (this == task) {
                return view;
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (videoLock) {
                // The condition is rechecked after every wake, because notifyAll wakes every
                // waiting task; a cancelled task leaves the loop instead of waiting again.
                while (videoPaused && !isCancelled()) {
                    try {
                        videoLock.wait();
                    } catch (InterruptedException ignored) {

                    }
                }
            }
            if (!isCancelled()) {
                try {
                    URL url1 = new URL(url);
                    // The URL must use the https scheme, since the connection is cast to
                    // HttpsURLConnection.
                    HttpsURLConnection connection = (HttpsURLConnection) url1.openConnection();
                    BufferedInputStream bis = null;
                    BufferedOutputStream bos = null;
                    try {
                        // getInputStream throws IOException for HTTP error responses; that lands
                        // in the catch below, so no error body is ever written to disk.
                        bis = new BufferedInputStream(connection.getInputStream());

                        // Writes into a part file that becomes the target only when complete, as
                        // later loads check only that the file exists and is non-empty.
                        File partFile = new File(file.getPath() + ".part");
                        bos = new BufferedOutputStream(new FileOutputStream(partFile));
                        byte buf[] = new byte[8192];
                        int bytesRead = 0;
                        while ((bytesRead = bis.read(buf, 0, buf.length)) != -1) {
                            bos.write(buf, 0, bytesRead);
                        }
                        // The stream is closed and set to null before the rename, so the file is
                        // complete on disk and the finally block does not close it a second time.
                        bos.flush();
                        bos.close();
                        bos = null;
                        // The target appears only after a full copy. An IOException mid-copy
                        // leaves just the part file, so the next loadGifVideo sees no target and
                        // downloads again, truncating the old part file.
                        partFile.renameTo(file);
                    } catch(MalformedURLException ex) {
                        Log.e("CQHLog", "Method : doInBackground MalformedURLException caught : " + ex.getMessage());
                    } catch(IOException ex) {
                        Log.e("CQHLog", "Method : doInBackground IOException caught : " + ex.getMessage());
                    } finally {
                        // Close failures are swallowed so disconnect below still runs.
                        try {
                            if (bis != null) {
                                bis.close();
                            }
                            if (bos != null) {
                                bos.close();
                            }
                        } catch (IOException ex) { }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (MalformedURLException ex) {
                    Log.e("CQHLog", "Method : doInBackground MalformedURLException caught : " + ex.getMessage());
                } catch(IOException ex) {
                    Log.e("CQHLog", "Method : doInBackground IOException caught : " + ex.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            super.onCancelled(result);
            synchronized (videoLock) {
                videoLock.notifyAll();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                file = null;
            }
            GifVideoView videoView = getAttachedView();
            // A failed download leaves the target missing, so exists() keeps the marker file in
            // place and the view gets nothing.
            if (file != null && file.exists() && videoView != null) {
                // Playback is stopped before the file is swapped so the view does not keep playing
                // the old clip.
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                Log.e("CQHGVLog", "onPostExecute calling setFile file : " + file.getAbsolutePath());
                videoView.setFile(file);
            }
        }
    }

    /**
     * Gets image bytes from the memory cache, then the disk cache, then the network, and decodes
     * them into a GifDrawable or a size-sampled BitmapDrawable. The drawable reaches the view only
     * if the view still tracks this task.
     */
    private class ImageWorkerTask extends AsyncTask<Void, Void, Drawable> {

        Resources resources;
        String url;
        int width, height;

        boolean gif;

        WeakReference<ImageView> viewRef;

        public ImageWorkerTask(ImageView view, String url, boolean gif, int desiredWidth, int desiredHeight) {
            resources = view.getResources();
            this.url = url;
            this.gif = gif;
            // A size of 0 or less falls back to the view's current size, e.g. desiredWidth 0 on a
            // view laid out 320 pixels wide gives 320; a view not yet laid out gives 0.
            width = desiredWidth > 0 ? desiredWidth : view.getWidth();
            height = desiredHeight > 0 ? desiredHeight : view.getHeight();
            viewRef = new WeakReference<>(view);
        }

        /**
         * Same ownership check as the video task: a recycled view whose drawable now points at
         * another task makes this return null.
         */
        private ImageView getAttachedView() {
            ImageView view = viewRef.get();
            ImageWorkerTask task = getImageTask(view);
            Log.e("CQHILog", "getAttachedView imageView : " + view + " gifWorkerTask : " + task);
            if (this == task) {
                return view;
            }
            return null;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            synchronized (imageLock) {
                while (imagePaused && !isCancelled()) {
                    try {
                        imageLock.wait();
                    } catch (InterruptedException ignored) {

                    }
                }
            }
            Drawable drawable = null;
            if (!isCancelled()) {
                // A disk hit is copied into the memory cache so the next request for this URL,
                // including the synchronous check in loadImage or loadGif, finds it without disk
                // access.
                byte[] imgBytes = memoryCache.get(url);
                if (imgBytes == null && diskCache != null) {
                    imgBytes = diskCache.get(url);
                    if (imgBytes != null) {
                        memoryCache.put(url, imgBytes);
                    }
                }
                if (imgBytes == null) {
                    HttpsURLConnection connection = null;
                    BufferedInputStream bis = null;
                    ByteArrayOutputStream bos = null;
                    try {
                        Log.e("CQHILog", "ImageWorkerTask ==> doInBackground called");
                        // This local URL shadows the field; this.url is the string used as the
                        // cache key below.
                        URL url = new URL(this.url);
                        connection = (HttpsURLConnection) url.openConnection();
                        bis = new BufferedInputStream(connection.getInputStream());
                        bos = new ByteArrayOutputStream(8192);

                        byte buf[] = new byte[8192];
                        int bytesRead = 0;
                        while ((bytesRead = bis.read(buf, 0, buf.length)) != -1) {
                            bos.write(buf, 0, bytesRead);
                        }
                        bos.flush();
                        imgBytes = bos.toByteArray();
                        // Fresh bytes go to both caches under the requested URL string, the disk
                        // cache only when it is open.
                        memoryCache.put(this.url, imgBytes);
                        if (diskCache != null) {
                            diskCache.put(this.url, imgBytes);
                        }
                    } catch (MalformedURLException ex) {
                        Log.e("CQHILog", "ImageWorkerTask ==> doInBackground : MalformedURLException caught : " + ex.getMessage());
                    } catch (IOException ex) {
                        Log.e("CQHILog", "ImageWorkerTask ==> doInBackground : IOException caught : " + ex.getMessage());
                    } finally {
                        try {
                            if (bis != null) {
                                bis.close();
                            }
                            if (bos != null) {
                                bos.close();
                            }
                        } catch (IOException ex) { }
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                if (imgBytes != null) {
                    try {
                        // The gif flag picks the decoder. Height is passed before width, the same
                        // order loadImage uses. GifDrawable throws IOException on bytes that are
                        // not a GIF, which leaves drawable null so the placeholder stays.
                        drawable = gif ?
                                new pl.droidsonroids.gif.GifDrawable(imgBytes) :
                                new BitmapDrawable(resources, ImageUtil.decodeSampledBytes(imgBytes, height, width));
                    } catch (IOException ex) {
                        Log.e("CQHILog", "ImageWorkerTask ==> doInBackground : IOException caught : " + ex.getMessage());
                    }
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            super.onPostExecute(drawable);
            ImageView attachedView = getAttachedView();
            // A null drawable (network, decode or cancel) or a detached view leaves the marker
            // drawable on screen.
            if (attachedView != null && drawable != null) {
                Log.e("CQHILog", "ImageWorkerTask onPostExecute ==> seems ok");
                // Alpha is zeroed before the drawable is set so fadeIn starts from transparent.
                drawable.setAlpha(0);
                attachedView.setImageDrawable(drawable);
                fadeIn(drawable);
                // A GifDrawable set on a view is started explicitly here, as loadGif does for the
                // memory-cache path.
                if (gif && drawable instanceof pl.droidsonroids.gif.GifDrawable) {
                    ((GifDrawable) drawable).start();
                }
            } else {
                Log.e("CQHILog", "ImageWorkerTask onPostExecute ==> seems not ok image : " + attachedView + " drawable : " + drawable);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            synchronized (imageLock) {
                imageLock.notifyAll();
            }
        }
    }

    /**
     * The query type tells the receiver which list a result belongs to: 2 groups, 3 templates, 5
     * favorites, 7 purchases, 11 purchase status, 13 config and 17 plans.
     */
    public interface TemplateCallback {
        /**
         * Receives failed CardQueryTask requests and URLs that could not be built; the message can
         * be null when the server answered with a status outside 2xx, 4xx and 5xx.
         */
        void onError2(int queryType, String errorMessage, String[] tags, boolean isMintCartTemplate);
        void onGroupsResult(String category, String[] groups);
        void onTemplatesResult(int queryType, String category, String group, List<JSONObject> cards);
        /**
         * Carries no items: the new cards were appended to the very list handed out earlier
         * through onTemplatesResult or onItemsResult, so the receiver rereads that list.
         */
        void onMoreItemsResult(int queryType, String category, String group, String[] tags, boolean isMintCartTemplate);
        /**
         * getType is true with a null message on success, and false with the error body or failure
         * message otherwise; the maps may be null on the first failure.
         */
        void onRemindersResult(ArrayMap<String, List<InviteEvent>> groupedReminders,
                               ArrayMap<String, InviteEvent> singleReminders, boolean getType, String errorMessage);
        /**
         * Sent when every page of that list has already arrived, so no request was made.
         */
        void onCacheHit(int queryType, String userId, String category, String group);
        void onItemsResult(int queryType, String userId, List<JSONObject> purchasedCards, String[] tags, boolean isMintCartTemplate);
        void onConfigResult(JSONObject config);
        void onPurchaseStatus(String[] cardIds);
    }

    /**
     * Runs one GET with the token header in the background and parses the JSON body. On the main
     * thread it then merges the result into the field that matches queryType and clears that
     * list's loading mark.
     */
    private class CardQueryTask extends AsyncTask<URL, Object, Object> {

        private int queryType;
        private String category;
        private String group;
        private String[] tags;
        private boolean loadMore;
        private boolean mintCart;

        private String userId;
        private String token;
        private String errorMessage;
        private boolean succeeded = false;

        CardQueryTask(int queryType, String userId, String token, String category, String group, String[] tags, boolean loadMore, boolean isMintCartTemplate) {
            this.queryType = queryType;
            this.category = category;
            this.group = group;
            this.loadMore = loadMore;
            this.userId = userId;
            this.tags = tags;
            this.token = token;
            this.mintCart = isMintCartTemplate;
        }

        /**
         * A 2xx status is parsed and marks success; 4xx and 5xx read the error body. Any other
         * status, e.g. 304, leaves succeeded false with no message and a null result, so
         * onPostExecute sends onError2 with a null message.
         */
        @Override
        protected Object doInBackground(URL... urls) {
            HttpsURLConnection connection = null;
            Object results = null;
            int responseCode;
            try {
                connection = (HttpsURLConnection) urls[0].openConnection();
                connection.setRequestProperty("mint_token", token);
                responseCode = connection.getResponseCode();
                Log.e("CQHLog", "CardQueryTask ==> doInBackground : queryType : " + queryType + " responseCode : " + responseCode);
                if (responseCode >= 200 && responseCode < 300) {
                    // readResponse returns a JSONArray for type 11 and a JSONObject for every
                    // other type; onPostExecute casts according to the same type.
                    results = readResponse(connection, queryType);
                    succeeded = true;
                } else if (responseCode >= 400 && responseCode < 600) {
                    succeeded = false;
                    this.errorMessage = readErrorStream(connection);
                    Log.e("CQHLog", "CardQueryTask ==> doInBackground : getError : " + errorMessage);
                }
            } catch(IOException ex) {
                succeeded = false;
                this.errorMessage = "IOException caught : " + ex.getMessage();
                Log.e("CQHLog", "CardQueryTask ==> doInBackground : " + errorMessage);
            } catch(JSONException ex) {
                succeeded = false;
                this.errorMessage = "JSONException caught : " + ex.getMessage();
                Log.e("CQHLog", "CardQueryTask ==> doInBackground : " + errorMessage);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return results;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            // A JSONException thrown while parsing only sets errorMessage and reaches no callback;
            // after it, as after a failed request, the list's loading mark is cleared below.
            if (succeeded) {
                try {
                    JSONArray array;
                    JSONObject metadata;
                    switch (queryType) {
                        // templates of a category and group
                        case 3:
                            JSONObject json = (JSONObject) object;
                            // Matches the key from getTemplatesOfGroup, which received the same
                            // category and group after replacing a null group with an empty
                            // string.
                            String groupKey = category + group;
                            array = json.getJSONArray("content");
                            int totalLength = array.length();
                            List<JSONObject> jsonCards = new ArrayList<>(totalLength);
                            JSONObject cardJson;
                            JSONObject jsonCard;

                            for (int i = 0; i < totalLength; i++) {
                                cardJson = array.getJSONObject(i);
                                // "card" and "forms" arrive as JSON-encoded strings and are put
                                // back as parsed objects, so callers get nested JSONObjects. A
                                // missing key throws JSONException and the whole page is dropped.
                                jsonCard = new JSONObject(cardJson.getString("card"));
                                cardJson.put("card", jsonCard);
                                jsonCard = new JSONObject(cardJson.getString("forms"));
                                cardJson.put("forms", jsonCard);
                                jsonCards.add(cardJson);
                            }
                            metadata = json.getJSONObject("metadata");
                            PagingState pagingState = groupPaging.get(groupKey);
                            // Counts received pages: after page 0 arrives currentPage is 1, so the
                            // next show-more asks for page 1.
                            pagingState.currentPage++;
                            pagingState.totalPages = metadata.getInt("totalPages");
                            List<JSONObject> prevJsonCards = templatesByGroup.get(groupKey);
                            // Appending needs a load-more request, an earlier list and at least
                            // one earlier page; a load-more with no earlier list falls through and
                            // stores this page as the list.
                            if (loadMore && prevJsonCards != null && pagingState.currentPage > 1) {
                                // adding more items to previous cards for this group
                                prevJsonCards.addAll(jsonCards);
                                if (callback != null) {
                                    callback.onMoreItemsResult(queryType, category, group, null, mintCart);
                                }
                                pagingState.loading = false;
                                // Return skips only the error cleanup after the switch, which does
                                // nothing on success, so it acts like break.
                                return;
                            }
                            templatesByGroup.put(groupKey, jsonCards);
                            if (callback != null) {
                                callback.onTemplatesResult(queryType, category, group, jsonCards);
                            }
                            pagingState.loading = false;
                            break;

                        // groups of a category
                        case 2:
                            json = (JSONObject) object;
                            // The groups are stored and reported under the category named in the
                            // response body.
                            String currCategoryCode = json.getString("category");
                            array = json.getJSONArray("groups");
                            int len = array.length();
                            String[] currGroups = new String[len];
                            for (int i = 0; i < len; i++) {
                                currGroups[i] = array.getString(i);
                            }
                            if (groupsByCategory == null) {
                                groupsByCategory = new ArrayMap<>();
                            }
                            groupsByCategory.put(currCategoryCode, currGroups);
                            if (callback != null) {
                                callback.onGroupsResult(currCategoryCode, currGroups);
                            }
                            // Clears the in-flight mark so a later refresh can request this
                            // category again.
                            categoryGroupsRequested.put(currCategoryCode, false);
                            break;

                        // config
                        case 13:
                            configJson = (JSONObject) object;
                            if (callback != null) {
                                callback.onConfigResult(configJson);
                            }
                            // Clears the config in-flight flag once the response has been stored
                            // and reported.
                            configLoading = false;
                            break;

                        // purchased cards
                        case 7:
                            json = (JSONObject) object;
                            array = json.getJSONArray("content");
                            totalLength = array.length();
                            jsonCards = new ArrayList<>(totalLength);
                            for (int i = 0; i < totalLength; i++) {
                                cardJson = array.getJSONObject(i);
                                jsonCard = new JSONObject(cardJson.getString("card"));
                                cardJson.put("card", jsonCard);
                                jsonCard = new JSONObject(cardJson.getString("forms"));
                                cardJson.put("forms", jsonCard);
                                jsonCards.add(cardJson);
                            }
                            metadata = json.getJSONObject("metadata");
                            // Same counting as the templates case: three successful responses
                            // leave currentPage at 3.
                            purchasePaging.currentPage++;
                            purchasePaging.totalPages = metadata.getInt("totalPages");
                            if (loadMore && purchasedCards != null && purchasePaging.currentPage > 1) {
                                purchasedCards.addAll(jsonCards);
                                if (callback != null) {
                                    callback.onMoreItemsResult(queryType, category, group, tags, mintCart);
                                }
                                purchasePaging.loading = false;
                                break;
                            }
                            purchasedCards = jsonCards;
                            if (callback != null) {
                                callback.onItemsResult(queryType, userId, purchasedCards, tags, mintCart);
                            } else {
                                // With no callback the list is still stored and is returned by the
                                // next getPurchasedCards call.
                                Log.e("PALog", "mCallback is null");
                            }
                            purchasePaging.loading = false;
                            break;

                        // purchase status
                        case 11:
                            Log.e("PSLog", "onPostExecute ==> PURCHASE_STATUS : " + queryType);
                            array = (JSONArray) object;
                            len = array.length();
                            // Each response replaces the whole id array, so the newest response
                            // wins when requests overlap.
                            purchasedCardIds = new String[len];
                            for (int i = 0; i < array.length(); i++) {
                                purchasedCardIds[i] = array.getString(i);
                            }
                            if (callback != null) {
                                callback.onPurchaseStatus(purchasedCardIds);
                            }
                            break;

                        // favorite templates
                        case 5:
                            json = (JSONObject) object;
                            array = json.getJSONArray("content");
                            totalLength = array.length();
                            jsonCards = new ArrayList<>(totalLength);
                            for (int i = 0; i < totalLength; i++) {
                                cardJson = array.getJSONObject(i);
                                jsonCard = new JSONObject(cardJson.getString("card"));
                                cardJson.put("card", jsonCard);
                                jsonCard = new JSONObject(cardJson.getString("forms"));
                                cardJson.put("forms", jsonCard);
                                jsonCards.add(cardJson);
                            }
                            metadata = json.getJSONObject("metadata");
                            favoritesPaging.currentPage++;
                            favoritesPaging.totalPages = metadata.getInt("totalPages");
                            if (loadMore && favoriteTemplates != null && favoritesPaging.currentPage > 1) {
                                favoriteTemplates.addAll(jsonCards);
                                if (callback != null) {
                                    callback.onMoreItemsResult(queryType, category, group, tags, mintCart);
                                }
                                favoritesPaging.loading = false;
                                break;
                            }
                            favoriteTemplates = jsonCards;
                            if (callback != null) {
                                callback.onItemsResult(queryType, userId, favoriteTemplates, tags, mintCart);
                            }
                            favoritesPaging.loading = false;
                            break;

                        // Types with no case here, such as 17 served through Retrofit, are
                        // ignored.
                        default:
                            break;
                    }
                } catch (JSONException ex) {
                    errorMessage = "JSONException caught on parsing result : " + ex.getMessage();
                    Log.e("CQHLog", "CardQueryTask ==> onPostExecute : " + errorMessage);
                }
            } else {
                if (callback != null) {
                    callback.onError2(queryType, errorMessage, tags, mintCart);
                }
            }
            // Picks the flag to clear by type, e.g. a 500 on templates for "wedding" and "haldi"
            // clears the loading mark of key "weddinghaldi". Types 11 and 13 have no flag here.
            if (!succeeded || errorMessage != null) {
                if (queryType == 2 && categoryGroupsRequested != null) categoryGroupsRequested.put(category, false);
                PagingState paging = queryType == 3 && groupPaging != null ? groupPaging.get(category + group)
                        : queryType == 5 ? favoritesPaging : queryType == 7 ? purchasePaging : null;
                if (paging != null) paging.loading = false;
            }
        }
    }

    /**
     * Run by CommandTask for command -8; forwards to the disk cache's clear() when the cache is
     * open.
     */
    protected void pauseCache() {
        if (diskCache != null) {
            diskCache.clear();
        }
    }

    /**
     * Nulling the field after close2 makes image tasks skip the disk layer and lets openCache
     * create a new instance.
     */
    protected void closeCache() {
        if (diskCache != null) {
            diskCache.close2();
            diskCache = null;
        }
    }

    /**
     * Run for command -10; flushes the open disk cache and does nothing when it is closed.
     */
    protected void resumeCache() {
        if (diskCache != null) {
            diskCache.flush();
        }
    }

    /**
     * Opens only when null, so repeated -9 commands reuse the instance; the size is five times the
     * memory budget.
     */
    protected void openCache() {
        if (diskCache == null) {
            diskCache = DiskCache.getInstance(cacheSize * 5, appContext);
        }
    }

    /**
     * Runs disk-cache commands off the main thread: -9 open, -8 pause, -10 resume, -11 close; any
     * other code does nothing. Started with execute(), so commands run one after another in the
     * order they were submitted.
     */
    protected class CommandTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... commands) {
            // The first argument must be an Integer; any other type throws ClassCastException on
            // the worker thread.
            int command = (int) commands[0];
            switch (command) {
                case -9:
                    openCache();
                    break;

                case -8:
                    pauseCache();
                    break;

                case -10:
                    resumeCache();
                    break;

                case -11:
                    closeCache();
                    break;
            }
            return null;
        }
    }

    /**
     * Returns false when the view already runs a task for the same URL, so the caller starts
     * nothing. A task for another URL, or one with a null URL, is cancelled and true is returned.
     */
    private boolean cancelPotentialImageWork(ImageView imageView, String iUrl) {
        ImageWorkerTask imageWorkerTask;
        imageWorkerTask = getImageTask(imageView);
        if (imageWorkerTask != null) {
            String newUrl = imageWorkerTask.url;
            if (newUrl == null || !newUrl.equals(iUrl)) {
                Log.e("CQHILog", "cancelPotentialWork : cancelling task!!!");
                imageWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                Log.e("CQHILog", "cancelPotentialWork : same work already in progress!!!");
                return false;
            }
        } else {
            Log.e("CQHILog", "cancelPotentialWork ==> imageWorkerTask is null");
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Same rule as cancelPotentialImageWork for video downloads; urlParts is not used in the
     * comparison.
     */
    private boolean cancelPotentialVideoWork(GifVideoView gifVideoView, String url, String[] urlParts) {
        VideoDownloadTask downloadTask;
        downloadTask = getVideoTask(gifVideoView);
        if (downloadTask != null) {
            String newUrl = downloadTask.url;
            if (newUrl == null || !newUrl.equals(url)) {
                downloadTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the view, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Answers synchronously from groupsByCategory when the category is cached and refresh is
     * false. Otherwise it starts one request, unless a request for that category is already in
     * flight, and then the call just returns without a callback.
     */
    public void getAllGroupsOfCategory(String category, boolean refresh) {
        if (refresh || groupsByCategory == null || !groupsByCategory.containsKey(category)) {
            try {
                if (categoryGroupsRequested == null) {
                    categoryGroupsRequested = new ArrayMap<>();
                }
                Boolean firstCategoryRequest = categoryGroupsRequested.get(category);
                if (firstCategoryRequest == null || !firstCategoryRequest) {
                    URL url = new URL("https://api.cardservice.example/mint/v1/" + category + "/groups");
                    // Marked before the task starts, so a second call made before the response
                    // arrives sees true and starts nothing.
                    categoryGroupsRequested.put(category, true);
                    new CardQueryTask(2, null, null, category, null, null, false, false)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            } catch (MalformedURLException ex) {
                // The mark is reset to false on this path so the next call can try again.
                categoryGroupsRequested.put(category, false);
                Log.e("CQHLog", "getAllGroupsOfCategory ==> MalformedURLException caught : " + ex.getMessage());
            }
        } else {
            Log.e("CQHLog", "getAllGroupsOfCategory :: not querying calling onGroupsInCatResult");
            if (callback != null) {
                callback.onGroupsResult(category, groupsByCategory.get(category));
            }
        }
    }

    /**
     * Returns at once while a call is in flight. A reload is also skipped whenever single
     * reminders are already held, so refresh reaches the network only while that map is null or
     * empty.
     */
    public void getAllReminders(FirebaseUser currentUser, String token, boolean refresh) {
        if (remindersLoading) {
            return;
        }
        if (refresh || groupedReminders == null || groupedReminders.size() <= 0) {
            if (singleReminders != null && singleReminders.size() > 0) {
                if (callback != null) {
                    callback.onRemindersResult(groupedReminders, singleReminders,true, null);
                }
                return;
            }

            ensureApiService();
            // currentUser must be non-null here; its u1() value is sent along with the token.
            apiService.getReminders(token, currentUser.u1()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JSONArray responseArray;
                    JSONObject inviteObj;
                    InviteEvent inviteEvent;
                    List<InviteEvent> currInviteEvents;

                    try {
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null) {
                                // Both maps are replaced before parsing, so a JSON error partway
                                // through leaves partly filled maps and sends no callback.
                                singleReminders = new ArrayMap<>();
                                groupedReminders = new ArrayMap<>();
                                responseArray = new JSONArray(response.body().string());
                                int arrayLength = responseArray.length();
                                for (int i = 0; i < arrayLength; i++) {
                                    inviteObj = responseArray.getJSONObject(i);
                                    inviteEvent = new InviteEvent(inviteObj);
                                    // Scheduled events go to the single map, one per owner uid.
                                    // Any other event is appended to its owner's list, and the
                                    // list is created on that owner's first event.
                                    if (inviteEvent.isScheduled()) {
                                        singleReminders.put(inviteEvent.getOwnerUid(), inviteEvent);
                                    } else {
                                        currInviteEvents = groupedReminders.get(inviteEvent.getOwnerUid());
                                        if (currInviteEvents == null) {
                                            currInviteEvents = new ArrayList<>();
                                            groupedReminders.put(inviteEvent.getOwnerUid(), currInviteEvents);
                                        }
                                        currInviteEvents.add(inviteEvent);
                                    }
                                }
                                if (callback != null) {
                                    callback.onRemindersResult(groupedReminders, singleReminders, true, null);
                                }
                            }
                        } else {
                            ResponseBody body = response.errorBody();
                            if (body != null && callback != null) {
                                // The raw error body text is passed as the message with getType
                                // false, along with whatever maps were held before.
                                callback.onRemindersResult(groupedReminders, singleReminders, false, body.string());
                            }
                        }
                        remindersLoading = false;
                    } catch (JSONException ex) {
                        Log.e("RemLog", "getAllReminders ==> JSONException caught : " + ex.getMessage());
                    } catch (IOException ex) {
                        Log.e("RemLog", "getAllReminders ==> IOException caught : " + ex.getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if (callback != null) {
                        callback.onRemindersResult(groupedReminders, singleReminders, false, t.getMessage());
                    }
                }
            });
            // Set after enqueue returns, so any call made before the response arrives returns at
            // the top.
            remindersLoading = true;
        } else {
            if (callback != null) {
                callback.onRemindersResult(groupedReminders, singleReminders, true, null);
            }
        }
    }

    /**
     * Sends cached plans as type 17 unless refresh is set or the list is empty or null; a call
     * made while a request is in flight returns with no callback.
     */
    public void getAllSubscriptionPlans(boolean refresh) {
        if (subscriptionLoading) {
            return;
        }
        if (refresh || subscriptionPlans == null || subscriptionPlans.isEmpty()) {
            ensureApiService();
            apiService.getPlans().enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    try {
                        if (response.isSuccessful()) {
                            // The body is read as a JSON array of plan objects; the whole list is
                            // replaced, never appended.
                            JSONArray array = new JSONArray(response.body().string());
                            int arrayLength = array.length();
                            subscriptionPlans = new ArrayList<>(arrayLength);
                            for (int i = 0; i < arrayLength; i++) {
                                subscriptionPlans.add(array.getJSONObject(i));
                            }
                            if (callback != null) {
                                callback.onItemsResult(17, null, subscriptionPlans, null, false);
                            }
                        } else {
                            // A non-2xx response is only logged and sends no callback; the finally
                            // block still clears the loading flag.
                            Log.e("SUBPLog", "getAllSubscriptionPlans ==> Error Response : " + response.errorBody().string());
                        }
                    } catch (JSONException ex) {
                        Log.e("SUBPLog", "getAllSubscriptionPlans ==> JSONException caught : " + ex.getMessage());
                    } catch (IOException ex) {
                        Log.e("SUBPLog", "getAllSubscriptionPlans ==> IOException caught : " + ex.getMessage());
                    } finally {
                        subscriptionLoading = false;
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    subscriptionLoading = false;
                }
            });
            subscriptionLoading = true;
        } else {
            if (callback != null) {
                callback.onItemsResult(17, null, subscriptionPlans, null, false);
            }
        }
    }

    public TemplateCallback getCallback() {
        return callback;
    }

    /**
     * A cached config is returned through the callback unless refresh is true; otherwise the
     * config object is fetched as query type 13.
     */
    public void getConfigJson(boolean refresh) {
        if (!refresh && configJson != null) {
            if (callback != null) {
                callback.onConfigResult(configJson);
            }
        }  else {
            try {
                if (!configLoading) {
                    URL url = new URL("https://s3.ap-south-1.amazonaws.com/lib.cardassets.example/CB.json");
                    new CardQueryTask(13, null, null, null, null, null, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    configLoading = false;
                }
            } catch (MalformedURLException ex) {
                configLoading = false;
                Log.e("CQHLog", "getAllGroupsOfCategory ==> MalformedURLException caught : " + ex.getMessage());
            }
        }
    }

    /**
     * Returns silently with no callback when userId or token is null or a favorites request is in
     * flight. showMore asks for page currentPage; otherwise a cached non-empty list is sent, and
     * refresh resets paging. With no callback set, the cached branch falls through to a request.
     */
    public void getFavTemplates(String userId, String token, String[] tags, String sortBy, String orderBy, boolean showMore, boolean refresh, boolean isMintCartTemplates) {
        if (userId == null || token == null) {
            return;
        }

        String urlString;
        if (favoritesPaging == null) {
            favoritesPaging = new PagingState();
        } else if (favoritesPaging.loading) {
            return;
        }

        int nextPage = 0;
        if (showMore) {
            nextPage = favoritesPaging.currentPage;
        } else {
            if (!refresh && favoriteTemplates != null && !favoriteTemplates.isEmpty()) {
                if (callback != null) {
                    callback.onItemsResult(5, userId, favoriteTemplates, tags, isMintCartTemplates);
                    return;
                }
            }
            if (refresh) {
                favoritesPaging.reset();
            }
        }
        // Requests while the page count is unknown or pages remain. E.g. totalPages 3 and
        // currentPage 3 give show-more page 3, equal to 3, so onCacheHit is sent instead.
        if (favoritesPaging.totalPages == 0 || nextPage != favoritesPaging.totalPages) {
            try {
                if (tags != null) {
                    StringBuilder item = null;
                    // Null tags are skipped, e.g. ["a", null, "c"] gives "a,c"; when every tag is
                    // null no tags parameter is added.
                    for (int i = 0; i < tags.length; i++) {
                        if (tags[i] != null) {
                            if (item == null) {
                                item = new StringBuilder();
                            }
                            item.append(i == tags.length - 1 ?  tags[i] : tags[i]+",");
                        }
                    }
                    // Page size is fixed at 50, and sortBy and orderBy are appended only when
                    // non-null.
                    urlString = "https://api.cardservice.example/mint/v1/favorites?userId="+userId
                            + "&mintCart="+isMintCartTemplates
                            + (sortBy != null ? ("&sortBy="+sortBy) : "")
                            + (orderBy != null ? ("&orderBy="+orderBy) : "")
                            + "&page="+nextPage +"&size="+50 + (item != null ? ("&tags="+item.toString()) : "");
                } else {
                    urlString = "https://api.cardservice.example/mint/v1/favorites?userId="+userId
                            + "&mintCart="+isMintCartTemplates
                            + (sortBy != null ? ("&sortBy="+sortBy) : "")
                            + (orderBy != null ? ("&orderBy="+orderBy) : "")
                            + "&page="+nextPage +"&size="+50;
                }
                Log.e("CQHLog", "getFavTemplates ==> urlString : " + urlString);
                URL url = new URL(urlString);
                // Set only after the URL parsed, so a malformed URL never leaves the flag on.
                favoritesPaging.loading = true;
                // tags, showMore and the mintCart flag travel with the task so the callback can
                // echo them back.
                new CardQueryTask(5, userId, token, null, null, tags, showMore, isMintCartTemplates).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } catch (MalformedURLException ex) {
                String err = "MalformedURLException caught on parsing result : " + ex.getMessage();
                Log.e("CQHLog", "getFavTemplates ==> err : " + err);
                favoritesPaging.loading = false;
                if (callback != null) {
                    callback.onError2(5, err, null, isMintCartTemplates);
                }
            }
        } else {
            if (callback != null) {
                callback.onCacheHit(5, userId, null, null);
            }
        }
    }

    /**
     * cardId is sent as the userId parameter. Cached ids are returned unless refresh is set or the
     * array is empty, and with no callback set the cached branch falls through to a request. No
     * in-flight guard exists, so every call that reaches the request starts its own task.
     */
    public void getPurchaseStatus(String cardId, String token, boolean refresh) {
        if (cardId == null || token == null) {
            return;
        }
        String urlString;
        if (!refresh && purchasedCardIds != null && purchasedCardIds.length > 0) {
            if (callback != null) {
                callback.onPurchaseStatus(purchasedCardIds);
                return;
            }
        }
        try {
            urlString = "https://api.cardservice.example/mint/v1/purchaseStatus?userId=" + cardId;
            Log.e("PSLog", "getPurchaseStatus ==> urlString : " + urlString);
            URL url = new URL(urlString);
            new CardQueryTask(11, cardId, token, null, null, null, false, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (MalformedURLException ex) {
            String err = "MalformedURLException caught on parsing result : " + ex.getMessage();
            Log.e("CQHLog", "getPurchasedCard ==> err : " + err);
            if (callback != null) {
                callback.onError2(11, err, null, false);
            }
        }
    }

    /**
     * Same flow as getFavTemplates for query type 7, without a page size or mintCart parameter;
     * mintCart is always reported as false.
     */
    public void getPurchasedCards(String userId, String token, String[] tags, String sortBy, String orderBy, boolean showMore, boolean refresh) {
        if (userId == null || token == null) {
            return;
        }

        String urlString;
        if (purchasePaging == null) {
            purchasePaging = new PagingState();
        } else if (purchasePaging.loading) {
            return;
        }

        int nextPage = 0;
        if (showMore) {
            nextPage = purchasePaging.currentPage;
        } else {
            if (!refresh && purchasedCards != null && !purchasedCards.isEmpty()) {
                if (callback != null) {
                    callback.onItemsResult(7, userId, purchasedCards, tags, false);
                    return;
                }
            }
            if (refresh) {
                purchasePaging.reset();
            }
        }

        // Same page test as favorites: totalPages 0 means unknown and always requests.
        if (purchasePaging.totalPages == 0 || nextPage != purchasePaging.totalPages) {
            try {
                // get the purchased cards of the user
                if (tags == null) {
                    // With no tags the URL carries only the user, page and the optional sort
                    // fields.
                    urlString = "https://api.cardservice.example/mint/v1/purchase?userId="+userId
                            + "&page="+nextPage
                            + (sortBy != null ? ("&sortBy="+sortBy) : "")
                            + (orderBy != null ? ("&orderBy="+orderBy) : "");
                } else {
                    StringBuilder item = null;
                    for (int i = 0; i < tags.length; i++) {
                        if (tags[i] != null) {
                            if (item == null) {
                                item = new StringBuilder();
                            }
                            item.append(i == tags.length - 1 ?  tags[i] : tags[i]+",");
                        }
                    }
                    urlString = "https://api.cardservice.example/mint/v1/purchase?userId="+userId
                            + "&page="+nextPage
                            + (sortBy != null ? ("&sortBy="+sortBy) : "")
                            + (orderBy != null ? ("&orderBy="+orderBy) : "")
                            + (item != null ? ("&tags="+item.toString()) : "");
                }
                Log.e("PSLog", "getPurchasedCard ==> urlString : " + urlString);
                URL url = new URL(urlString);
                // Marked loading just before the task starts; CardQueryTask clears it on success
                // and on every failure path.
                purchasePaging.loading = true;
                new CardQueryTask(7, userId, token, null, null, tags, showMore, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } catch (MalformedURLException ex) {
                String err = "MalformedURLException caught on parsing result : " + ex.getMessage();
                Log.e("PSLog", "getPurchasedCard ==> err : " + err);
                purchasePaging.loading = false;
                if (callback != null) {
                    callback.onError2(7, err, null, false);
                }
            }
        } else {
            if (callback != null) {
                callback.onCacheHit(7, userId, null, null);
            }
        }
    }

    /**
     * A null group becomes an empty string, so the key is the category alone. The category must be
     * non-null, since replace is called on it. Paging, caching and cache-hit rules match
     * getFavTemplates, keyed per category and group.
     */
    public void getTemplatesOfGroup(String category, String group, String sortBy, String orderBy, boolean showMore, boolean refresh) {
        if (group == null) {
            group = "";
        }
        String urlString;
        String groupKey = category + group;
        if (groupPaging == null) {
            groupPaging = new ArrayMap<>();
        }
        PagingState pagingState = groupPaging.get(groupKey);
        // The state is stored before any request, so CardQueryTask's lookup of this key always
        // succeeds.
        if (pagingState == null) {
            pagingState = new PagingState();
            groupPaging.put(groupKey, pagingState);
        } else if (pagingState.loading) {
            return;
        }

        if (templatesByGroup == null) {
            templatesByGroup = new ArrayMap<>();
        }
        List<JSONObject> jsonCards = templatesByGroup.get(groupKey);

        int nextPage = 0;
        if (showMore) {
            nextPage = pagingState.currentPage;
        } else {
            if (!refresh && jsonCards != null && !jsonCards.isEmpty()) {
                if (callback != null) {
                    callback.onTemplatesResult(3, category, group, jsonCards);
                    return;
                }
            }
            if (refresh) {
                pagingState.reset();
            }
        }

        if (pagingState.totalPages == 0 || nextPage != pagingState.totalPages) {
            try {
                // Only spaces are escaped, e.g. "Save the Date" becomes "Save%20the%20Date".
                urlString = "https://api.cardservice.example/mint/v1/templates?category="+category.replace(" ", "%20")
                        + "&group="+group.replace(" ", "%20")
                        + (sortBy != null ? ("&sortBy="+sortBy) : "")
                        + (orderBy != null ? ("&orderBy="+orderBy) : "")
                        + "&page="+nextPage;
                Log.e("CQHLog", "getTemplatesOfGroup ==> urlString : " + urlString);
                URL url = new URL(urlString);
                pagingState.loading = true;
                // The group passed here is the one already replaced by an empty string when null,
                // keeping the response key equal to groupKey.
                new CardQueryTask(3, null, null, category, group, null, showMore, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            } catch (MalformedURLException ex) {
                String err = "MalformedURLException caught on parsing result : " + ex.getMessage();
                Log.e("CQHLog", "getTemplatesOfGroup ==> err : " + err);
                pagingState.loading = false;
                if (callback != null) {
                    callback.onError2(3, err, null, false);
                }
            }
        } else {
            if (callback != null) {
                callback.onCacheHit(3, null, category, group);
            }
        }
    }

    /**
     * Three paths: a null URL shows the placeholder; a memory hit is decoded and shown at once;
     * otherwise an animated marker placeholder is set and a background task loads the GIF. The
     * disk cache is checked only by that task, off the main thread.
     */
    public void loadGif(ImageView imageView, String imgUrl) {

        Resources res = imageView.getContext().getResources();

        if (imgUrl == null) {
            // show the placeholder, animated if it can be decoded as a gif
            Drawable placeholder;
            try {
                placeholder = new GifDrawable(res, R.drawable.gif_placeholder);
            } catch (IOException ex) {
                // The themed getDrawable overload is used from Lollipop on, the older one before.
                placeholder = AppUtils.isAtLeastLollipop() ? res.getDrawable(R.drawable.gif_placeholder, null)
                        : res.getDrawable(R.drawable.gif_placeholder);
            }
            imageView.setImageDrawable(placeholder);
            if (placeholder instanceof GifDrawable) {
                ((GifDrawable) placeholder).start();
            }
            return;
        }

        try {
            byte[] bytes = memoryCache.get(imgUrl);
            if (bytes != null) {
                // Bytes that are not a GIF throw IOException here; it is caught at the bottom,
                // logged, and the view keeps its old drawable.
                GifDrawable imgDrawable = new pl.droidsonroids.gif.GifDrawable(bytes);
                imgDrawable.setAlpha(0);
                imageView.setImageDrawable(imgDrawable);
                fadeIn(imgDrawable);
                imgDrawable.start();
                return;
            }

            // False means this view is already loading this URL, so nothing changes.
            if (cancelPotentialImageWork(imageView, imgUrl)) {

                ImageWorkerTask imageWorkerTask = new ImageWorkerTask(imageView, imgUrl, true, 0, 0);
                // If the placeholder cannot be decoded, the IOException skips the rest and the
                // task is never started.
                Drawable drawable = new GifTaskDrawable(res, imageWorkerTask);
                imageView.setImageDrawable(drawable);
                ((GifDrawable) drawable).start();
                // Started only after the marker is on the view, so the task's ownership check can
                // match it when it finishes.
                imageWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (IOException ex) {
            Log.e("CQHLog", "IOException caught : " + ex.getMessage());
        }
    }

    public void loadGifVideo(GifVideoView gifVideoView, String url) {
        Log.e("CQHGVLog", "loadGifVideo called url : " + url);
        if (url == null) {
            return;
        }
        // parseMintUrl must return at least two parts; the first two form the cache file name as
        // first.second in the external cache directory.
        String[] urlParts = AppUtils.parseMintUrl(url);
        File file = new File(fileStorage.getExternalCacheDir(), urlParts[0] + "." + urlParts[1]);
        // A zero-length file counts as missing and is downloaded again.
        if (file.exists() && file.length() > 0) {
            if (gifVideoView.isPlaying()) {
                gifVideoView.stopPlayback();
            }
            Log.e("CQHGVLog", "loadGifVideo calling setFile : " + file.getAbsolutePath());
            gifVideoView.setFile(file);
        } else {
            Log.e("CQHGVLog", "file does not exist " + file.getAbsolutePath());
            if (cancelPotentialVideoWork(gifVideoView, url, urlParts)) {
                VideoDownloadTask downloadTask = new VideoDownloadTask(gifVideoView, file, url, urlParts);
                // The marker carries the same path as the real target and points the view at the
                // new task until the download ends.
                gifVideoView.setFile(new DownloadTaskFile(file.getAbsolutePath(), downloadTask));
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * A null URL shows the thumbnail. A string not starting with "http" is treated as a local file
     * path and decoded synchronously. A URL is served from the memory cache or else loaded by a
     * task, with the thumbnail shown meanwhile.
     */
    public void loadImage(ImageView imageView, Bitmap thumbBitmap, String imgUrl, final int desiredWidth, final int desiredHeight) {

        Resources res = imageView.getContext().getResources();
        Log.e("CQHILog", "loadImage ==> imgUrl : " + imgUrl);

        if (imgUrl == null) {
            imageView.setImageBitmap(thumbBitmap);
        } else if (!imgUrl.startsWith("http")) {
            Log.e("CQHILog", "trying to decode image from file : " + imgUrl);
            // Sizes of 0 or less fall back to the view's current height and width, passed height
            // first.
            Bitmap decode = ImageUtil.decodeSampledFile(imgUrl, desiredHeight > 0 ? desiredHeight : imageView.getHeight(), desiredWidth > 0 ? desiredWidth : imageView.getWidth());
            imageView.setImageBitmap(decode);
        } else {
            byte[] dataBytes = memoryCache.get(imgUrl);
            if (dataBytes != null) {
                Log.e("CQHILog", "memory cache hit!!! : " + imgUrl);
                // A memory hit is decoded on the calling thread at the requested size and faded
                // in.
                Drawable bitmapDrawable = new BitmapDrawable(res, ImageUtil.decodeSampledBytes(dataBytes,
                        desiredHeight > 0 ? desiredHeight : imageView.getHeight(), desiredWidth > 0 ? desiredWidth : imageView.getWidth()));
                bitmapDrawable.setAlpha(0);
                imageView.setImageDrawable(bitmapDrawable);
                fadeIn(bitmapDrawable);
            } else if (cancelPotentialImageWork(imageView, imgUrl)) {
                Log.e("CQHILog", "initiating ImageWorkerTask image : " + imageView);
                ImageWorkerTask imageWorkerTask = new ImageWorkerTask(imageView, imgUrl, false, desiredWidth, desiredHeight);
                Drawable drawable = new BitmapTaskDrawable(res, thumbBitmap, imageWorkerTask);
                imageView.setImageDrawable(drawable);
                imageWorkerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                Log.e("CQHILog", "ImageWorkerTask already in progress");
            }
        }
    }

    /**
     * One callback is held; replacing it redirects results of requests still in flight, because
     * tasks read the field only when they deliver.
     */
    public void setCallback(TemplateCallback callback) {
        this.callback = callback;
    }

    // no error handling is done here so use at your own risk
    public void uploadMedia(File file, String mimeType, retrofit2.Callback<ResponseBody> callback) {
        ensureUploadService();
        Log.e("CSLog", "prev mime : " + mimeType);
        RequestBody requestFile = RequestBody.create(MediaType.parse(mimeType), file);
        MultipartBody.Part body = MultipartBody.Part.createFormData("object", file.getName(), requestFile);
        uploadService.uploadMedia(body).enqueue(callback);
        Log.e("CSLog", "uploadMediaRetro ==> logging request");
    }

    /**
     * Built once on first use with no converter factory; response bodies come back as raw
     * ResponseBody and are parsed here with org.json.
     */
    private void ensureApiService() {
        if (apiService == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("https://api.cardservice.example/mint/v1/");
            Retrofit retrofit = builder.build();
            apiService = retrofit.create(MintApiService.class);
        }
    }

    /**
     * Built once on first use, like ensureApiService, with the same base URL.
     */
    private void ensureUploadService() {
        if (uploadService == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("https://api.cardservice.example/mint/v1/");
            Retrofit retrofit = builder.build();
            uploadService = retrofit.create(MintApiService.class);
        }
    }

    // the purchase status query (11) answers with an array, all others with an object
    public static Object readResponse(HttpsURLConnection connection, int queryType) throws IOException, JSONException{
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new BufferedInputStream(
                                    connection.getInputStream())));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
                content.append("\n");
            }
            String jsonString = content.toString();
            return queryType == 11 ? new JSONArray(jsonString) : new JSONObject(jsonString);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }


    /**
     * Reads the error stream line by line into one string for onError2; the reader is closed in
     * the finally block.
     */
    public static String readErrorStream(HttpsURLConnection connection) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new BufferedInputStream(
                                    connection.getErrorStream())));
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
                content.append("\n");
            }
            return content.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public TemplateLoader(int cacheSize, Context appContext) {
        this.cacheSize = cacheSize;

        // sizeOf counts each entry's byte length, so cacheSize is a byte total, e.g. 8388608 holds
        // any mix of images up to that many bytes and evicts the least recently used first.
        memoryCache = new LruCache<String, byte[]>(cacheSize) {
            @Override
            protected int sizeOf(String key, byte[] value) {
                return value.length;
            }
        };
        // Image tasks started before the background open completes find diskCache null and use
        // only memory and network.
        this.appContext = appContext;
        fileStorage = new FileStorage(appContext);
        // open the disk cache in the background
        new CommandTask().execute(-9);
    }
}
