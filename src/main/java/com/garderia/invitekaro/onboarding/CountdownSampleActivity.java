/*
 * Plays a countdown sample in which, for each remaining day, a caption is shown and then a fixed
 * card video plays next to one countdown video, with any missing MP4 downloaded into the external
 * cache directory on a worker thread. onStart queues checkAndDownload on that thread and calls
 * checkAndPlaySequence, which hands both video paths to the views only once both files exist. Each
 * finished download posts checkAndPlaySequence back to the UI thread, so playback can start while
 * later files are still loading. Both prepared listeners call startPlaybackWhenReady, and the
 * flags vidPathSet, cardPrepared and cdPrepared are reset in onStop so the next start reloads the
 * current pair.
 */
package com.garderia.invitekaro.onboarding;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.view.ViewCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.R;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.service.MintApiService;
import com.garderia.invitekaro.view.CropSupportingVideoView;

import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class CountdownSampleActivity extends AppCompatActivity {

    private static final String LOG_TAG = "CDSALog";

    /**
     * Pairs a media id with its cache file; downloaded starts true when the file exists from an
     * earlier run, and it is volatile because the worker thread sets it while the UI thread reads
     * it.
     */
    class CountdownVideoInfo {
        private String mediaId;
        private File file;
        private volatile boolean downloaded;
        CountdownVideoInfo(String mediaId, File file) {
            this.mediaId = mediaId;
            // The file parameter is the directory, so the stored file becomes that directory plus
            // the id and an .mp4 extension.
            this.file = new File(file, mediaId + ".mp4");
            this.downloaded = this.file.exists();
        }

        /**
         * Builds the download address by putting the media id between a fixed media path and an
         * mp4 segment.
         */
        String buildUrl() {
            return "https://server.example/mint/v1/media/" + mediaId+"/mp4";
        }
    }

    /**
     * Worker thread and its handler that run checkAndDownload, keeping the blocking network and
     * file work off the UI thread; the thread is quit in onDestroy.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    CropSupportingVideoView cardVideoView;
    private CountdownVideoInfo cardInfo;
    /**
     * One record per entry of encodedMediaIds, in the same order; the entry at currentIndex is the
     * one paired with the card video.
     */
    private CountdownVideoInfo cdVidInfos[];
    private SharedPreferences prefs;
    private boolean muted;
    private ImageButton toggleButton;
    private VectorDrawableCompat volumeOnIcon;
    private VectorDrawableCompat volumeOffIcon;
    private FileStorage mediaStorage;
    private int statusBarSize;
    private int navBarSize;
    private FrameLayout videoContainer;
    private ProgressBar progressBar;
    private CropSupportingVideoView cdVideoView;
    private TextView titleText;
    ValueAnimator fadeAnimator;
    /**
     * True once the current pair's paths were given to the views, which stops checkAndPlaySequence
     * from reloading them mid-playback.
     */
    boolean vidPathSet = false;
    boolean cardPrepared = false;
    private boolean cdPrepared = false;
    private MintApiService mintService;
    /**
     * The days left are computed as cdVidInfos.length minus this index.
     */
    int currentIndex = 0;
    /**
     * Each id is used as given, forming both the cache file name and the download path.
     */
    private final String[] encodedMediaIds = new String[] {
            "c3JodVBvRXR0aHZJT2JnVjc1MVNiZz09", "dVB2YThoc1FVRmpfZmxXQWdLYmo2UT09", "TmpZTGRJMXNKbmRmLXJFTlQzb2V5dz09",
            "QWZ1SGgyNnVyYnNBUXp2ZEt3U2dvQT09", "R0R3cU1OZ0VtLUxyTjI0LXYwQUYtUT09", "OXd3aWVLcDRPQ3o2bHBDZDJCNHg2UT09",
            "TEtLWUFTekZoQXN0eGhkT0NTVzFBZz09", "aTkxMDY3SnlFV1RGR3QyRzR1dDJ5UT09", "RDJnYXRjWUpyOUJlWEloTHRnMExVQT09",
            "bFlVWmZLM1gxUl9PelpYdEdObS1PUT09", "QzN6aF9EeC1PVnUzVElQY1dHa2NLUT09" };

    /**
     * Downloads the card video first, then each countdown video in array order, skipping records
     * already marked downloaded. A failed response or IOException only clears success and does not
     * stop the loop; at the end the whole pass is posted again to the same handler unless the
     * activity is finishing, so a retry touches only files still missing.
     */
    private void checkAndDownload() {
        Log.e(LOG_TAG, "chkAndDownload called!!");
        // The service is created on the first pass and kept for later passes and retries.
        if(mintService == null) {
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("https://server.example/mint/v1/");
            Retrofit retrofit = builder.build();
            mintService = retrofit.create(MintApiService.class);
        }
        boolean success = true;
        Call<ResponseBody> call;
        try {
            if(!cardInfo.downloaded) {
                call = mintService.getUrl(cardInfo.buildUrl());
                // call.execute() blocks until the response arrives, which is why this method runs
                // on the handler thread.
                if(!writeResponseToFile(cardInfo.file, call.execute())) {
                    success = false;
                    Log.e(LOG_TAG, "request url : " + call.request().url());
                } else {
                    cardInfo.downloaded = true;
                    // Marking downloaded before posting lets the UI-thread check see the file as
                    // ready.
                    runOnUiThread(() -> CountdownSampleActivity.this.playSequenceOnUi());
                }
            }
        } catch(IOException e) {
            Log.e(LOG_TAG, "chkAndDownload ==> IOException caught : " + e.getMessage());
            success = false;
        }
        // Each countdown file has its own try block, so an IOException on one still lets the rest
        // download.
        for(int i = 0; i < cdVidInfos.length; i++) {
            try {
                if(!cdVidInfos[i].downloaded) {
                    call = mintService.getUrl(cdVidInfos[i].buildUrl());
                    if(writeResponseToFile(cdVidInfos[i].file, call.execute())) {
                        cdVidInfos[i].downloaded = true;
                        runOnUiThread(() -> CountdownSampleActivity.this.playSequenceOnUi());
                    } else {
                        Log.e(LOG_TAG, "request url : " + call.request().url());
                        success = false;
                    }
                }
            } catch(IOException e) {
                Log.e(LOG_TAG, "chkAndDownload ==> IOException caught : " + e.getMessage());
                success = false;
            }
        }
        Log.e(LOG_TAG, "chkAndDownload ==> success : " + success);
        // Posting the retry instead of looping leaves it in the handler queue, where onStop's
        // removeCallbacksAndMessages can drop it.
        if(!success && !isFinishing()) handler.post(() -> CountdownSampleActivity.this.checkAndDownload());
    }

    /**
     * Runs on the UI thread. With 11 countdown videos and currentIndex 0, daysLeft is 11 and the
     * nth string is formatted with 11; at currentIndex 9 daysLeft is 2 and the nd string is
     * chosen; when currentIndex reaches the array length the activity finishes.
     */
    final void checkAndPlaySequence() {
        Log.e(LOG_TAG, "chkAndPlaySequence ==> vidPathSet : " + vidPathSet);
        if(vidPathSet) return;
        int daysLeft = cdVidInfos.length - currentIndex;
        Log.e(LOG_TAG, "chkAndPlaySequence ==> day : " + daysLeft + " cdVidInfos.length : " + cdVidInfos.length + " currentIndex : " + currentIndex);
        if(daysLeft > 0) {
            int id;
            switch(daysLeft) {
                case 1:
                    id = R.string.cd_sample_text_st;
                    break;
                case 2:
                    id = R.string.cd_sample_text_nd;
                    break;
                case 3:
                    id = R.string.cd_sample_text_rd;
                    break;
                default:
                    id = R.string.cd_sample_text_nth;
            }
            titleText.setText(getResources().getString(id, daysLeft));
            // If either file of the pair is still missing, the progress bar shows and a later
            // download callback calls this method again.
            if(!cardInfo.downloaded || !cdVidInfos[currentIndex].downloaded) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // Prepared flags are cleared before the paths are set, so startPlaybackWhenReady
                // waits for both new preparations.
                cardPrepared = false;
                cdPrepared = false;
                cardVideoView.setVideoPath(cardInfo.file.getAbsolutePath());
                cdVideoView.setVideoPath(cdVidInfos[currentIndex].file.getAbsolutePath());
                vidPathSet = true;
            }
        } else {
            finish();
        }
    }

    /**
     * Called from both prepared listeners; only the call arriving after both are prepared goes on.
     * It hides the progress bar, holds the caption for 2000 ms, fades it out over 400 ms, then
     * starts the countdown video at full opacity.
     */
    private void startPlaybackWhenReady() {
        if(!cardPrepared || !cdPrepared) return;
        progressBar.setVisibility(View.GONE);
        final ValueAnimator textHidingAnimator = ValueAnimator.ofFloat(1f, 0f).setDuration(400);
        textHidingAnimator.addUpdateListener(valueAnimator -> titleText.setAlpha((float)valueAnimator.getAnimatedValue()));
        textHidingAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animator) {}
            @Override public void onAnimationEnd(Animator animator) {
                // onStop clears cdPrepared, so a stop during the delay or the fade keeps the
                // countdown video from starting.
                if(!cdPrepared) return;
                cdVideoView.start(); cdVideoView.setAlpha(1f);
            }
            @Override public void onAnimationCancel(Animator animator) {}
            @Override public void onAnimationRepeat(Animator animator) {}
        });
        titleText.postDelayed(textHidingAnimator::start, 2000);
    }

    private void playSequenceOnUi() {
        checkAndPlaySequence();
    }

    /**
     * Streams a successful body into a .part file in 8192-byte chunks, then renames it onto the
     * target, so a partial download never sits under the name the exists check in
     * CountdownVideoInfo looks for. Returns false for an unsuccessful response, where the error
     * body is logged, or a failed rename; an IOException propagates after the finally block closes
     * the streams.
     */
    private boolean writeResponseToFile(File file, Response<ResponseBody> response) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean success = false;
        try {
            if(response.isSuccessful()) {
                inputStream = new BufferedInputStream(response.body().byteStream());
                File partFile = new File(file.getPath() + ".part");
                outputStream = new BufferedOutputStream(new FileOutputStream(partFile));
                byte[] bytes = new byte[8192];
                for(int i; (i = inputStream.read(bytes, 0, bytes.length)) != -1;)
                    outputStream.write(bytes, 0, i);
                outputStream.flush();
                outputStream.close();
                // Nulling the stream after closing it keeps the finally block from closing it
                // again.
                outputStream = null;
                success = partFile.renameTo(file);
            } else {
                ResponseBody responseErrorBody = response.errorBody();
                if(responseErrorBody != null)
                    Log.e(LOG_TAG, "processDownloadResponse ==> error : " + responseErrorBody.string());
            }
        } finally {
            if(inputStream != null) inputStream.close();
            if(outputStream != null) outputStream.close();
        }
        return success;
    }
    /**
     * The skip button finishes the activity; the toggle flips muted, stores it under the same mute
     * key that onCreate reads, sets both views to volume 0 or 50 and swaps the icon.
     */
    public void buttonClick(View v) {
        switch(v.getId()) {
            case R.id.skip:
                finish();
                break;
            case R.id.toggle_music:
                muted = !muted;
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mute", muted);
                editor.apply();
                setVolumeAll(muted? 0 : 50);
                toggleButton.setImageDrawable(muted? volumeOffIcon : volumeOnIcon);
                break;
        }
    }
    /**
     * Null checks let this run whether or not the views were found.
     */
    private void setVolumeAll(int value) {
        if(cdVideoView != null) cdVideoView.setVolume(value);
        if(cardVideoView != null) cardVideoView.setVolume(value);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cd_sample_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Restoring the stored flag keeps the mute choice across launches.
        muted = prefs.getBoolean("mute", false);
        toggleButton = findViewById(R.id.toggle_music);
        // Both icons are inflated against a theme wrapper so they pick up that style's tint.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.light_gray_tint_theme);
        volumeOnIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_volume_24dp, wrapper.getTheme());
        volumeOffIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_volume_off_24dp, wrapper.getTheme());
        toggleButton.setImageDrawable(muted? volumeOffIcon : volumeOnIcon);

        videoContainer = findViewById(R.id.vid_container);
        Guideline bottom = findViewById(R.id.bottom);
        // Moves the bottom guideline up by the navigation bar height and consumes the insets so
        // they are not applied again below.
        ViewCompat.setOnApplyWindowInsetsListener(videoContainer, (view, insets) -> {
            navBarSize = insets.getSystemWindowInsetBottom();
            statusBarSize = insets.getSystemWindowInsetTop();
            bottom.setGuidelineEnd(navBarSize);
            Log.e("ISLog", "onApplyWindowInset ==> navBarSize : " + navBarSize + " statusBarSize : " + statusBarSize);
            return insets.consumeSystemWindowInsets();
        });
        cdVideoView = findViewById(R.id.cd_vid);
        cardVideoView = findViewById(R.id.card_vid);
        titleText = findViewById(R.id.text);
        progressBar = findViewById(R.id.progress);
        // Posted so it runs after layout, when the container has a size; a 1080 by 1920 container
        // gives a ratio of 0.5625 for both views.
        videoContainer.post(() -> {
            float ratio = (float)(((double)videoContainer.getWidth()) / videoContainer.getHeight());
            cdVideoView.setParentAspectRatio(ratio);
            cardVideoView.setParentAspectRatio(ratio);
        });
        mediaStorage = new FileStorage(this);
        File dir = mediaStorage.getExternalCacheDir();
        // The card video uses one fixed id shared by every day of the countdown.
        cardInfo = new CountdownVideoInfo("N1pGclVaZk5WY213bUd3YjRxd0g2QT09", dir);
        cdVidInfos = new CountdownVideoInfo[encodedMediaIds.length];
        for(int i = 0; i < encodedMediaIds.length; i++) {
            cdVidInfos[i] = new CountdownVideoInfo(encodedMediaIds[i], dir);
        }
        handlerThread = new HandlerThread("cdsa_thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Each prepared listener records its flag, hands the media player to its view and applies
        // the current mute volume before checking whether both are ready.
        cardVideoView.setOnPreparedListener(mediaPlayer -> {
            cardPrepared = true;
            cardVideoView.setMediaPlayer(mediaPlayer);
            cardVideoView.setVolume(muted? 0 : 50);
            startPlaybackWhenReady();
        });
        cdVideoView.setOnPreparedListener(mediaPlayer -> {
            cdPrepared = true;
            cdVideoView.setMediaPlayer(mediaPlayer);
            cdVideoView.setVolume(muted? 0 : 50);
            startPlaybackWhenReady();
        });
        // When the card video ends, the caption is cleared and faded back in from 0 to 1 over 400
        // ms; the animator is kept in a field so onStop can detach its listeners.
        cardVideoView.setOnCompletionListener(mediaPlayer -> {
            titleText.setText("");
            fadeAnimator= ValueAnimator.ofFloat(0f, 1f).setDuration(400);
            fadeAnimator.addUpdateListener(animation -> {
                float alpha = (float)animation.getAnimatedValue();
                titleText.setAlpha(alpha);
            });
            fadeAnimator.addListener(new CardCompletionAnimatorListener(this));
            fadeAnimator.start();
        });
        // When the countdown video ends, its view fades from 1 to 0 over 400 ms before the
        // completion listener runs.
        cdVideoView.setOnCompletionListener(mediaPlayer -> {
            final ValueAnimator textShowingAnimator = ValueAnimator.ofFloat(1f, 0f).setDuration(400);
            textShowingAnimator.addUpdateListener(valueAnimator -> cdVideoView.setAlpha((float)valueAnimator.getAnimatedValue()));
            textShowingAnimator.addListener(new CountdownCompletionAnimatorListener(this));
            textShowingAnimator.start();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handlerThread.quit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The download pass is only queued here, while the play check runs at once on the UI
        // thread using files already cached.
        handler.post(this::checkAndDownload);
        checkAndPlaySequence();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping only views that are playing; their prepared flags are reset below in any case.
        if(cardVideoView.isPlaying()) cardVideoView.stopPlayback();
        if(cdVideoView.isPlaying()) cdVideoView.stopPlayback();
        // Lets onStart set the current pair's paths again when the activity is shown again.
        vidPathSet = false;
        cardPrepared = false;
        cdPrepared = false;
        // A stop during the card fade detaches its listeners and restores full opacity so the next
        // start begins from a visible state.
        if(fadeAnimator != null) {
            fadeAnimator.removeAllListeners();
            fadeAnimator.removeAllUpdateListeners();
            fadeAnimator = null;
            cdVideoView.setAlpha(1f);
            titleText.setAlpha(1f);
        }
        // Drops any queued download pass or retry; a pass already running on the worker thread
        // still finishes.
        handler.removeCallbacksAndMessages(null);
    }
}
