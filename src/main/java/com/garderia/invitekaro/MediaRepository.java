/*
 * Fetches paged audio and video media lists from a remote JSON service, caches them in memory and
 * reports them through MediaCallback. loadAudioGroup and loadVideoGroup look up a PageState per
 * key, the group name for audio and "category:group" for video. They then either hand back the
 * cached list or build a page URL and start a MediaQueryTask on AsyncTask's thread pool. The task
 * reads the response off the main thread, and onPostExecute parses it, advances the page counter,
 * replaces or extends the cached list and calls the listener. The loading flag, set before a
 * request and cleared in onPostExecute, limits each key to one request at a time.
 */
package com.garderia.invitekaro;

import android.os.AsyncTask;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.garderia.invitekaro.model.Attachment;
import com.garderia.invitekaro.model.CurrencyInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads audio and video media lists page by page, caches them per group and
 * reports results through {@link MediaCallback}.
 */
public class MediaRepository {

    /**
     * The Loaded callbacks receive a whole list, either freshly fetched into a replaced cache
     * entry or served straight from cache; the PageAppended callbacks carry no list because the
     * new items were added in place to the cached list.
     */
    public interface MediaCallback {
        void onVideoPageAppended(String categoryId, String groupId);
        void onAudioPageAppended(String groupName);
        void onVideoLoaded(String categoryId, String groupId, List<CurrencyInfo> items);
        void onAudioLoaded(String groupName, List<Attachment> items);
    }

    /**
     * page is the next zero-based page to request and is incremented after each parsed response;
     * totalPages comes from response metadata and stays 0 until one arrives; loading blocks a
     * second request for the key. reset leaves loading untouched.
     */
    public class PageState {
        public int page;
        public int totalPages;
        public boolean loading;

        public void reset() {
            page = 0;
            totalPages = 0;
        }
    }

    /**
     * Created lazily by the load methods, so the task only reads maps that a load call has already
     * built.
     */
    private ArrayMap<String, List<Attachment>> audioCache;
    private ArrayMap<String, PageState> audioPageStates;
    private ArrayMap<String, List<CurrencyInfo>> videoCache;
    private ArrayMap<String, PageState> videoPageStates;

    /**
     * May be null; the load methods then skip the cache shortcut and request page 0 again, and
     * results are stored without notification.
     */
    private MediaCallback listener;

    public void setListener(MediaCallback listener) {
        this.listener = listener;
    }

    /**
     * With isPageMode the group's next page is requested; otherwise a non-empty cached list is
     * returned through onAudioLoaded, and clear forces a counter reset and a fresh page 0. A call
     * for a group whose request is still running does nothing.
     */
    public void loadAudioGroup(String groupName, boolean isPageMode, boolean clear) {
        if (audioPageStates == null) {
            audioPageStates = new ArrayMap<>();
        }
        PageState pageState = audioPageStates.get(groupName);
        if (pageState == null) {
            pageState = new PageState();
            audioPageStates.put(groupName, pageState);
        } else {
            if (pageState.loading) {
                return;
            }
        }
        if (audioCache == null) {
            audioCache = new ArrayMap<>();
        }
        List<Attachment> cached = audioCache.get(groupName);
        int page = 0;
        if (isPageMode) {
            page = pageState.page;
        } else if (!clear && cached != null && !cached.isEmpty() && listener != null) {
            listener.onAudioLoaded(groupName, cached);
            return;
        } else {
            // Without clear the page counters are kept; only the request itself goes to page 0.
            if (clear) {
                pageState.reset();
            }
            page = 0;
        }
        // Stops once every page has been fetched: with totalPages 3, three successful responses
        // leave page at 3 and later calls return here. totalPages 0 means no response has arrived
        // yet, so the first request always goes out.
        if (pageState.totalPages > 0 && page == pageState.totalPages) {
            return;
        }
        try {
            String urlStrBuider = "https://api.media-service.example/mint/v1/media?category=" + "audio"
                    + "&group=" + groupName + "&page=" + page;
            URL url = new URL(urlStrBuider);
            // The flag is set only after the URL is built, so if URL construction throws, loading
            // stays false and the group can be requested again.
            pageState.loading = true;
            // Audio tasks carry no category because onPostExecute keys audio state by group alone.
            new MediaQueryTask(null, groupName, isPageMode, 3).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (MalformedURLException muralEx) {
            String err = "MalformedURLException caught on querying audio : " + muralEx.getMessage();
            Log.e("MQHLog", "getMusicOfGroup ==> err : " + err);
        }
    }


    /**
     * Same flow as loadAudioGroup, keyed by category and group together. Null ids become empty
     * strings, so null and empty ids share one entry; for example category "12" with a null group
     * gives the key "12:" and a URL without a group parameter.
     */
    public void loadVideoGroup(String categoryId, String groupId, boolean isPageMode, boolean clear) {
        Log.e("MQHLog", "getVideoOfCatGrp called group : " + groupId + " fetchMore : " + isPageMode + " refresh : " + clear);
        if (videoPageStates == null) {
            videoPageStates = new ArrayMap<>();
        }
        String catKey = categoryId != null ? categoryId : "";
        String grpKey = groupId != null ? groupId : "";
        String pageStateKey = catKey + ":" + grpKey;
        PageState pageState = videoPageStates.get(pageStateKey);
        if (pageState == null) {
            pageState = new PageState();
            videoPageStates.put(pageStateKey, pageState);
        } else if (pageState.loading) {
            return;
        }
        if (videoCache == null) {
            videoCache = new ArrayMap<>();
        }
        List<CurrencyInfo> cached = videoCache.get(pageStateKey);
        int page;
        if (isPageMode) {
            page = pageState.page;
        } else if (!clear && cached != null && !cached.isEmpty() && listener != null) {
            listener.onVideoLoaded(catKey, grpKey, cached);
            return;
        } else {
            if (clear) {
                pageState.reset();
            }
            page = 0;
        }
        if (pageState.totalPages > 0 && page == pageState.totalPages) {
            return;
        }
        try {
            // An empty group adds nothing to the query, so the request covers the whole category.
            String grpName = grpKey.isEmpty() ? grpKey : "&group=" + grpKey;

            String urlStrBuider = "https://api.media-service.example/mint/v1/media?category=" + catKey + grpName + "&sortBy=" + "lastAccessedTime" + "&orderBy=" + "dsc" + "&page=" + page;
            URL url = new URL(urlStrBuider);
            pageState.loading = true;
            Log.e("MQHLog", "getVideoOfCatGrp called group querying video!!! urlString : " + urlStrBuider);
            // The normalized keys are passed rather than the raw ids, so onPostExecute rebuilds
            // the same "category:group" key and callbacks receive empty strings where null was
            // given.
            new MediaQueryTask(catKey, grpKey, isPageMode, 7).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (MalformedURLException muralEx) {
            String err = "MalformedURLException caught on querying audio : " + muralEx.getMessage();
            Log.e("MQHLog", "getMusicOfGroup ==> err : " + err);
        }
    }

    /**
     * One network request: doInBackground runs on a pool thread and records the outcome in success
     * and errorMessage, which onPostExecute reads afterwards on the main thread; only
     * onPostExecute touches the repository's maps and listener.
     */
    private class MediaQueryTask extends AsyncTask<URL, Void, Object> {

        private String category;
        private String group;
        private String errorMessage;
        private boolean success = false;
        // 3 = audio query, 7 = video query
        private int queryType;
        private boolean appendMode;

        MediaQueryTask(String category, String group, boolean appendMode, int queryType) {
            super();
            this.group = group;
            this.category = category;
            this.queryType = queryType;
            this.appendMode = appendMode;
        }

        /**
         * A 2xx body is parsed into a JSONObject and marks success, and a 4xx or 5xx body is kept
         * as errorMessage. Any other status, or an IO or JSON failure, leaves success false with a
         * null result, because success is set only after parsing returns.
         */
        @Override
        protected Object doInBackground(URL... urls) {
            HttpsURLConnection urlConnection = null;
            Object result = null;
            try {
                urlConnection = (HttpsURLConnection) urls[0].openConnection();
                int statusCode = urlConnection.getResponseCode();
                if (statusCode >= 200 && statusCode < 300) {
                    Log.e("MQHLog", "doInBackground called result is success!!!");
                    result = readResponse(urlConnection);
                    success = true;
                } else if (statusCode >= 400 && statusCode < 600) {
                    Log.e("MQHLog", "doInBackground called result is failure!!!");
                    success = false;
                    errorMessage = readErrorStream(urlConnection);
                }
            } catch (IOException ioEx) {
                success = false;
                errorMessage = "IOException caught : " + ioEx.getMessage();
                Log.e("MQHLog", "CardQueryTask ==> doInBackground : " + errorMessage);
            } catch (JSONException jsonEx) {
                success = false;
                errorMessage = "JSONException caught : " + jsonEx.getMessage();
                Log.e("MQHLog", "CardQueryTask ==> doInBackground : " + errorMessage);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        /**
         * Reads the whole body, rejoining lines with newlines, and requires a top-level JSON
         * object; any other top-level value throws JSONException.
         */
        private Object readResponse(HttpsURLConnection urlConnection)
                throws IOException, JSONException {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream())));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                String stringResult = builder.toString();
                JSONObject jsonResult = new JSONObject(stringResult);
                return jsonResult;
            } finally {
                if (reader != null) reader.close();
            }
        }

        /**
         * Collects the error body as plain text; it is never parsed.
         */
        private String readErrorStream(HttpsURLConnection urlConnection) throws IOException {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(urlConnection.getErrorStream())));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                return builder.toString();
            } finally {
                if (reader != null) reader.close();
            }
        }

        /**
         * Only a successful task parses. A parse failure leaves page and cache as they were, so
         * the same page is requested again next time.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Log.e("MQHLog", "onPostExecute ==> queryType : " + queryType + " success : " + success);
            if (success) {
                JSONObject jsonObject = (JSONObject) o;
                switch (queryType) {
                    // Every item needs a name, media.mp4.actual.url and media.jpeg.actual.url, and
                    // one missing field aborts the whole page. Missing height or width make
                    // optDouble return NaN, which the int cast turns into 0.
                    case 7:
                        try {
                            JSONArray videoJArr = jsonObject.getJSONArray("content");
                            int videoArrLen = videoJArr.length();
                            List<CurrencyInfo> videoList = new ArrayList<>(videoArrLen);
                            JSONObject videoJObj;
                            CurrencyInfo videoInfo;
                            Log.e("MQHLog", "onPostExecute ==> VIDEO len : " + videoArrLen);
                            for (int vi = 0; vi < videoArrLen; ++vi) {
                                videoJObj = (JSONObject) videoJArr.get(vi);
                                videoInfo = new CurrencyInfo();
                                JSONObject videoThumbs = videoJObj.getJSONObject("media");
                                JSONObject mp4JObj = videoThumbs.getJSONObject("mp4");
                                JSONObject mp4Actual = mp4JObj.getJSONObject("actual");
                                double height = mp4Actual.optDouble("height");
                                double width = mp4Actual.optDouble("width");
                                videoInfo.setRate((int) height);
                                videoInfo.setFee((int) width);
                                videoInfo.setCurrencyCode(mp4Actual.getString("url"));
                                videoInfo.setSymbol(videoJObj.getString("name"));
                                videoInfo.setLabel(videoThumbs.getJSONObject("jpeg").getJSONObject("actual").getString("url"));
                                videoList.add(videoInfo);
                            }
                            String cacheKey = category + ":" + group;
                            JSONObject metadata = jsonObject.getJSONObject("metadata");
                            PageState ps = videoPageStates.get(cacheKey);
                            if (ps != null) {
                                // page advances before the append test, so a key's first response
                                // (page 0 becoming 1) always replaces the cache and triggers
                                // onVideoLoaded; after pages 0 and 1 in page mode, page is 2 and
                                // the second batch is appended.
                                ps.page++;
                                ps.totalPages = metadata.getInt("totalPages");
                                List<CurrencyInfo> existing = videoCache.get(cacheKey);
                                // Appends in place to the cached list, the same instance earlier
                                // passed to onVideoLoaded or served from cache, so the callback
                                // only has to signal the change.
                                if (appendMode && existing != null && ps.page > 1) {
                                    existing.addAll(videoList);
                                    if (listener != null) {
                                        listener.onVideoPageAppended(category, group);
                                    }
                                } else {
                                    videoCache.put(cacheKey, videoList);
                                    if (listener != null) {
                                        listener.onVideoLoaded(category, group, videoList);
                                    }
                                }
                                // On any error loading is cleared after the switch, so later calls
                                // for this group can load again.
                                ps.loading = false;
                            }
                        } catch (JSONException jsonEx) {
                            errorMessage = "JSONException caught while parsing result : " + jsonEx.getMessage();
                            Log.e("MQHLog", "MediaQueryTask ==> onPostExecute : " + errorMessage);
                        }
                        break;
                    // Every item needs a name and media.mp3.actual with url and md5, and a missing
                    // field aborts the page as for video.
                    case 3:
                        try {
                            JSONArray musicJArr = jsonObject.getJSONArray("content");
                            int musicArrLen = musicJArr.length();
                            List<Attachment> musicList = new ArrayList<>(musicArrLen);
                            JSONObject musicJObj, musicMP3;
                            Attachment musicAttachment;
                            for (int bi = 0; bi < musicArrLen; ++bi) {
                                musicJObj = (JSONObject) musicJArr.get(bi);
                                musicAttachment = new Attachment();
                                musicAttachment.setName(musicJObj.getString("name"));
                                musicMP3 = musicJObj.getJSONObject("media").getJSONObject("mp3").getJSONObject("actual");
                                musicAttachment.setMimeType(musicMP3.getString("url"));
                                musicAttachment.setRemoteId(musicMP3.getString("md5"));
                                musicList.add(musicAttachment);
                            }
                            JSONObject metadata = jsonObject.getJSONObject("metadata");
                            // Audio state is keyed by group alone, matching loadAudioGroup, and
                            // appends follow the same page rule as video.
                            PageState ps = audioPageStates.get(group);
                            if (ps != null) {
                                ps.page++;
                                ps.totalPages = metadata.getInt("totalPages");
                                List<Attachment> existing = audioCache.get(group);
                                if (appendMode && existing != null && ps.page > 1) {
                                    existing.addAll(musicList);
                                    if (listener != null) {
                                        listener.onAudioPageAppended(group);
                                    }
                                } else {
                                    audioCache.put(group, musicList);
                                    if (listener != null) {
                                        listener.onAudioLoaded(group, musicList);
                                    }
                                }
                                ps.loading = false;
                            }
                        } catch (JSONException jsonEx) {
                            errorMessage = "JSONException caught while parsing result : " + jsonEx.getMessage();
                            Log.e("MQHLog", "MediaQueryTask ==> onPostExecute : " + errorMessage);
                        }
                        break;
                }
            }
            // Any query type other than 7 is treated as audio when choosing the state, and this
            // also runs after non-2xx statuses, so every finished task frees its key.
            PageState state = queryType == 7 ? videoPageStates.get(category + ":" + group) : audioPageStates.get(group);
            if (state != null) {
                state.loading = false;
            }
        }
    }
}
