package com.garderia.invitekaro.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.CardTemplate;
import com.garderia.invitekaro.service.FFmpegService;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Activity that displays a preview of either
 * 1. Looping video
 * 2. Original video
 * 3. Reversed video
 * <p>
 * based on selection from the radio buttons available on the interface
 * Also displays options for playing-pausing the video, resizing it via pinch-zoom, or dragging
 */
public class CamFFmpegActivity extends CardActivity {
    private FrameLayout videoFrame;
    private boolean outputOnly = false;
    /**
     * Mask image that is displayed over the video frame when outputOnly is set
     */
    private ImageView maskView;
    /*ImageView that shows video play icon when the video is not playing*/
    private ImageView playIcon;
    /*File for the cropped video (operation 13)*/
    private File croppedFile;
    /*File for the reversed video (operation 23)*/
    private File reverseFile;
    /*File for the looping video (operation 17)*/
    private File loopFile;
    /*Original video file picked by user*/
    private File sourceFile;
    /**VideoView that displays the video picked by user*/
    private CropSupportingVideoView videoView;
    /**Displays a progress bar for long operations(All FFmpegTask calls)*/
    private ProgressBar progressBar;
    /**Set as checkcircle for selected radio button and circle_outline for unselected radiobuttons*/
    private Drawable checkIcon, circleIcon;
    /**Textview for Original (Nonlooping-nonreversed) input video. Used for updating checked drawables*/
    private TextView originalLabel;
    /** Selected radio button (Could be one of rev, loop, or orig)*/
    private int selectedOption = R.id.original;
    /**Aspect ratio passed in the intent.
     * Used to calculate and make necessary cropping by the user*/
    private double aspectRatio;
    /**VideoClipperView lets us choose which part of the video is displayed in the loop(Eg .chooses from [3s-8s]
     *  interval out of a video of duration 12sec)*/
    private VideoClipperView videoClipper;
    private FileStorage fileManager;
    /**Type passed in the intent, used as prefix of the temporary file names*/
    private String type;
    /**Handler that keeps the video looping between the clipper's start and end time (checks every 80mS)*/
    private ClipLoopHandler loopHandler;

    /*OnPreparedlistener that is registered with videoView to start playing video after it is ready*/
    MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            videoView.setMediaPlayer(mp);
            // The handler is created lazily on the first prepare and reused afterwards, so the
            // videoView and clipper it captures are the ones from the first prepare.
            if (loopHandler == null) {
                loopHandler = new ClipLoopHandler(videoView, videoClipper);
            }
            // Below Oreo, any audio focus is abandoned right after preparing.
            if (!AppUtils.isAtLeastOreo()) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) {
                    audio.abandonAudioFocus(null);
                }
            }
            mp.setLooping(true);/*Looping by default*/
            /*Hide play icon*/
            playIcon.setVisibility(View.GONE);
            videoView.start();
            /*Remove any pending loop messages*/
            loopHandler.removeMessages(ClipLoopHandler.LOOP);
            if (selectedOption == R.id.original) {
                /*Begin the looping of video between startTime and endTime if Original is selected*/
                loopHandler.sendEmptyMessage(ClipLoopHandler.LOOP);
            }
        }
    };
    /**
     * Listener registered with the ffmpegService. Defines the actions to be taken on the various
     * callbacks during an FFmpegTask
     */
    private FFmpegService.FFmpegListener ffmpegCallback = new FFmpegService.FFmpegListener() {
        /**
         * @param connected value reported by the service, stored in hasResult
         */
        @Override
        public void onReady(boolean connected) {
            hasResult = connected;
        }

        /**FFmpeg Task was started*/
        @Override
        public void onStart() {
            taskRunning = true;
            progressBar.setVisibility(View.VISIBLE);
        }

        /**FFmpeg task has finished
         * @param success whether the FFmpegTask finished successfully
         * @param opid Corresponding opid of FFmpeg command
         * @param outpath Resultant file path of ffmpeg result*/
        @Override
        public void onComplete(boolean success, int opid, String outpath, String type) {
            progressBar.setVisibility(View.GONE);
            taskRunning = false;
            if (success) {
                switch (opid) {
                    case 17:
                        videoView.setVideoPath(outpath);
                        break;
                    case 23:
                        videoView.setVideoPath(outpath);
                        break;
                    // The crop result ends the activity and returns the output path under
                    // "result".
                    case 13:
                        Intent intent = new Intent();
                        intent.putExtra("result", outpath);
                        setResult(RESULT_OK, intent);
                        finish();
                        break;
                }
            }
        }

        @Override
        public void onError(int errorCode) {
            Log.e("CFALog", "ffmpegCallback ==> onError errorCode : " + errorCode);
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceObj) {
            FFmpegService.FFmpegBinder binder = (FFmpegService.FFmpegBinder) serviceObj;
            /*Assign the received ffmpegService instance to class-level variable*/
            ffmpegService = binder.getService();
            /*Set the callback listener*/
            ffmpegService.setListener(ffmpegCallback);
            // State -13 reported by the service is treated as work still in progress, so the
            // progress bar is shown again when rebinding.
            if (ffmpegService.getState() == -13) {
                taskRunning = true;
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // hasResult only moves from false to the service's answer here; once it is true it
                // is kept.
                if (!hasResult) {
                    hasResult = ffmpegService.isReady();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**FFmpegService instance that performs the ffmpeg operations, with callbacks defined in ffmpegCallback methods*/
    private FFmpegService ffmpegService;
    /**
     * Variable that indicates whether or not a task is being executed by the ffmpegService instance. Set true
     * in the onStart() callback. Used to ignore button clicks while a task is running
     */
    private boolean taskRunning = false; /*FFmpegTask is running or not?*/
    /**
     * Boolean that indicates whether there is any result in ffmpegService instance.
     */
    private boolean hasResult = false;

    private float[] cropDimensions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileManager = new FileStorage(this);
        Intent i = getIntent();
        float dw = Resources.getSystem().getDisplayMetrics().widthPixels;
        outputOnly = i.getBooleanExtra("o", false);
        sourceFile = (File) i.getSerializableExtra("fp");
        type = i.getStringExtra("type");
        // The type prefix keeps the temporary files of different callers apart. A null type falls
        // back to the bare names.
        loopFile = fileManager.getTempFile(type == null ? "br.mp4" : type + "_br.mp4");
        reverseFile = fileManager.getTempFile(type == null ? "reverse.mp4" : type + "_reverse.mp4");
        croppedFile = fileManager.getTempFile(type == null ? "cropped.mp4" : type + "_cropped.mp4");
        Resources res = getResources();
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(CamFFmpegActivity.this, R.style.gray_tint_theme);
        checkIcon = VectorDrawableCompat.create(res, R.drawable.ic_check_circle_24dp, contextThemeWrapper.getTheme());
        circleIcon = VectorDrawableCompat.create(res, R.drawable.round_circle_outline, contextThemeWrapper.getTheme());
        aspectRatio = i.getDoubleExtra("ar", 1.0);/*aspectRatio received in the intent*/
        Log.e("CFALog", "onCreate ==> aspectRatio : " + aspectRatio);
        setContentView(R.layout.cam_ffmpeg_activity);
        progressBar = findViewById(R.id.progress);
        originalLabel = findViewById(R.id.original);
        TextView reverseLabel = findViewById(R.id.reverse);
        TextView loopingLabel = findViewById(R.id.looping);
        // On a fresh start, earlier loop and reverse outputs with the same type prefix are
        // removed. On a restore they are kept, because the saved selection may point at one of
        // them.
        if (savedInstanceState == null) {
            if (loopFile.exists())
                loopFile.delete();
            if (reverseFile.exists())
                reverseFile.delete();
        } else {
            selectedOption = savedInstanceState.getInt("PSel");
            cropDimensions = savedInstanceState.getFloatArray("CDim");
        }
        progressBar = findViewById(R.id.progress);
        /*inflate videoFrame here*/
        videoFrame = findViewById(R.id.vid_frame);
        /*Set the container size here to match the aspectRatio*/
        int videoFrameWidth;
        // Above 1 the frame takes the full screen width. Otherwise the width shrinks by the ratio,
        // for example 1080 px with ratio 0.8 gives (int)(864 + 0.5) = 864. Height then follows
        // from the ratio constraint below.
        if (aspectRatio > 1) {/*Landscape*/
            videoFrameWidth = (int) dw;
        } else {
            videoFrameWidth = (int) (dw * aspectRatio + 0.5);
        }
        final Rect parentRect = new Rect();/*stores dimensions of the parent FrameLayout containing videoView*/
        ConstraintLayout parent = findViewById(R.id.parent);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(parent);
        constraintSet.constrainWidth(R.id.vid_frame, videoFrameWidth); /*Set the video frame dimensions programmatically*/
        constraintSet.setDimensionRatio(R.id.vid_frame, aspectRatio + ":1"); /*Set the video frame ratio programmatically*/
        constraintSet.applyTo(parent);
        maskView = findViewById(R.id.mask);
        /*Inflate the videoview, videoClipper, and play button*/
        videoView = findViewById(R.id.video_view);
        playIcon = findViewById(R.id.icon_video_play);
        videoClipper = findViewById(R.id.video_clipper);
        /*Set video properties*/
        videoView.setCropMode(true);
        videoView.setParentAspectRatio((float) aspectRatio);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setEnableTouch(true);
        videoView.setOnClickListener(v -> {
            Log.e("Click", "videoView onClick called");
            // A paused video resumes from the clip start, and the loop chain is restarted only
            // when the original is selected.
            if (!videoView.isPlaying()) {/*Start video if it is paused*/
                playIcon.setVisibility(View.GONE);
                videoView.resume();
                videoView.seekTo((int) videoClipper.getStartTime());
                if (loopHandler != null && selectedOption == R.id.original) {
                    loopHandler.sendEmptyMessage(ClipLoopHandler.LOOP);
                }
            }
        });
        // Runs after layout so the frame has real dimensions. The mask is sized to the frame and
        // the frame's bounds are handed to videoView.
        videoFrame.post(() -> {
            float fw = videoFrame.getWidth();
            float fh = videoFrame.getHeight();
            if (outputOnly) {
                FrameLayout.LayoutParams maskParams = (FrameLayout.LayoutParams) maskView.getLayoutParams();
                maskParams.width = (int) fw;
                maskParams.height = (int) fh;
                maskView.setLayoutParams(maskParams);
                maskView.setVisibility(View.VISIBLE);
            }
            parentRect.top = videoFrame.getTop();
            parentRect.left = videoFrame.getLeft();
            parentRect.right = videoFrame.getRight();
            parentRect.bottom = videoFrame.getBottom();
            videoView.setParentRect(parentRect);
        });
        /*Set the video source and clipper state based on the saved selection*/
        switch (selectedOption) {
            case R.id.looping://Set video properties for loop
                videoClipper.setTouchEnabled(false);
                videoView.setVideoURI(Uri.fromFile(loopFile));
                loopingLabel.setCompoundDrawablesWithIntrinsicBounds(null, checkIcon, null, null);
                break;
            case R.id.reverse://Set video properties for reversed video
                videoClipper.setTouchEnabled(false);
                videoView.setVideoURI(Uri.fromFile(reverseFile));
                reverseLabel.setCompoundDrawablesWithIntrinsicBounds(null, checkIcon, null, null);
                break;
            case R.id.original://Set video properties for original video
                originalLabel.setCompoundDrawablesWithIntrinsicBounds(null, checkIcon, null, null);
                videoView.setVideoURI(Uri.fromFile(sourceFile));
                videoClipper.setTouchEnabled(true);
                break;
        }
        /*videoClipper view shows the interval for which the video is trimmed*/
        videoClipper.setVideoUri(Uri.fromFile(sourceFile));
        // Moving the slider pauses at the new start and shows the play icon. Playback resumes
        // through the videoView click handler.
        videoClipper.setOnSliderPositionChangeListener((startTime, endTime) -> {
            playIcon.setVisibility(View.VISIBLE);
            videoView.pause();
            videoView.seekTo((int) startTime);
        });
    }

    /**
     * Helper method that applies checked and unchecked drawables to the TextViews which represent the
     * options available on the screen
     *
     * @param id   ID of the TextView to be modified(one of Loop,Reverse etc)
     * @param icon The drawable that is to be applied to the provided id's TextView
     */
    private void applyDrawableToView(int id, Drawable icon) {
        // Ids without a matching TextView are skipped.
        TextView label = findViewById(id);
        if (label != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }

    /**
     * Method that starts a ffmpegTask on the FFmpegService for the given operation id and output path
     *
     * @param opid           Index of the ffmpeg task to be executed
     * @param outputFilePath File path to which the result is written
     * @return true if the task was started, false otherwise
     */
    private boolean startFFmpegTask(int opid, String outputFilePath) {
        Log.e("CFALog", "startTask called : opId : " + opid + " outputFilePath : " + outputFilePath);
        long startTime = videoClipper.getStartTime();
        long endTime = videoClipper.getEndTime();
        long length = endTime - startTime;/*Length of video in miliseconds*/
        // Limit for the looping operation: 3000 * 5 / 2 = 7500 ms of clipped length. A 7.5s clip
        // is allowed and anything longer shows the error cookie and returns false, so the caller
        // leaves selectedOption and the drawables unchanged.
        if (opid == 17 && length > 3000 * 5 / 2) {//Cannot form a looping video, video too long
            i.a.a.b_2.b_3 cookieBuilder = i.a.a.b_2.c(this);
            cookieBuilder.j(getResources().getString(R.string.boomrang_vid_limit_error));
            cookieBuilder.g(R.layout.layout_custom_cookie);
            cookieBuilder.h(5000L);
            cookieBuilder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            cookieBuilder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            cookieBuilder.f(Gravity.TOP);
            cookieBuilder.e(R.color.google_normal);
            cookieBuilder.k();
            return false;
        }
        float videoScale = videoView.getResizeFactor();
        float frameWidth = ((FrameLayout) videoView.getParent()).getWidth();
        // Height is derived from the width and the parent aspect ratio rather than read from the
        // layout. For example, a width of 1080 with ratio 0.5 gives 2160.
        float frameHeight = frameWidth / videoView.getParentAspectRatio();
        CardTemplate params = new CardTemplate();
        params.greeting = sourceFile.getAbsolutePath();
        // CardTemplate fields are reused as the task configuration. The clip start and clip length
        // are passed in seconds here, for example a start of 2500 ms with a length of 4000 ms
        // gives 2.5 and 4.0.
        params.scaleX = startTime / 1000f;
        params.scaleY = length / 1000f;
        if (cropDimensions == null) {
            cropDimensions = new float[4];
        }
        // Crop values are chosen once and then reused: a zero entry means "not yet computed" and
        // is filled from the current view position and scale, and the filled array is written back
        // below. Later tasks and a restored instance use the same crop until the original is
        // selected again, which clears it. A position that is genuinely 0 is treated as unset and
        // recomputed.
        params.rotation = cropDimensions[0] == 0 ? -videoView.getX() / videoScale : cropDimensions[0];
        // Example for this field and the one above: with the view at y = -150 px and a resize
        // factor of 1.5, the value is 150 / 1.5 = 100, which is the offset expressed in unscaled
        // video pixels.
        params.alpha = cropDimensions[1] == 0 ? -videoView.getY() / videoScale : cropDimensions[1];
        // Width and height of the visible frame are divided by the scale in the same way. For
        // example, a 1080 px frame at scale 2 gives 540.
        params.translationX = cropDimensions[2] == 0 ? frameWidth / videoScale : cropDimensions[2];
        params.translationY = cropDimensions[3] == 0 ? frameHeight / videoScale : cropDimensions[3];
        cropDimensions[0] = params.rotation;
        cropDimensions[1] = params.alpha;
        cropDimensions[2] = params.translationX;
        cropDimensions[3] = params.translationY;
        // The operation id travels both in this field and is later matched against opid in
        // onComplete: 17 is the loop, 23 is the reverse and 13 is the crop.
        params.backgroundColor = opid;/*Setting operation id within params as well*/
        // A stale output is deleted before the service is started, so a later exists() check in
        // proceed cannot pick up an earlier run's file.
        File tempFile = new File(outputFilePath);/*Remove any previous output of this operation*/
        if (tempFile.exists()) {
            tempFile.delete();
        }
        params.setTitle(outputFilePath);
        Intent startIntent = new Intent(CamFFmpegActivity.this, FFmpegService.class);
        startIntent.putExtra("FConfig", params);
        startService(startIntent);
        return true;
    }

    /**
     * Handler that keeps the video playing between the clipper's start and end time,
     * seeking back to the start when the current position passes the end
     */
    private static class ClipLoopHandler extends Handler {
        /*Message that is sent when looping is requested*/
        final static int LOOP = 73;
        /*WeakReference holding a reference to the videoView object*/
        private WeakReference<CropSupportingVideoView> videoViewRef;
        /*WeakReference holding a reference to the clipperView for trimming video*/
        private WeakReference<VideoClipperView> clipperRef;

        ClipLoopHandler(CropSupportingVideoView videoView, VideoClipperView clipperView) {
            videoViewRef = new WeakReference<>(videoView);
            clipperRef = new WeakReference<>(clipperView);
        }

        @Override
        public void handleMessage(Message message) {
            CropSupportingVideoView videoView = videoViewRef.get();
            VideoClipperView clipperView = clipperRef.get();
            if (videoView != null && clipperView != null) {
                long currentTime = videoView.getCurrentPosition();
                // Checked every 80 ms, so playback can run up to roughly 80 ms past the end time
                // before it jumps back to the start.
                if (currentTime > clipperView.getEndTime()) {/*CurrentPosition of video exceeds the specified end*/
                    videoView.pause();
                    videoView.start();
                    videoView.seekTo((int) clipperView.getStartTime());
                }
            }
            // The message re-posts itself unconditionally, so the loop keeps running until a
            // removeMessages(LOOP) call. Sending LOOP again without removing it first runs two
            // chains in parallel.
            sendEmptyMessageDelayed(LOOP, 80L);
            super.handleMessage(message);
        }
    }

    MediaPlayer.OnCompletionListener completionListener = new CompletionListener();

    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("PSel", selectedOption);
        // Crop values are saved only once they have been computed, so the restore in onCreate may
        // get null and startFFmpegTask allocates a fresh array.
        if (cropDimensions != null) {
            outState.putFloatArray("CDim", cropDimensions);
        }

    }

    /**
     * Binds to FFmpegService. The service instance is received in onServiceConnected
     * and is unbound in onStop
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent ffmpegIntent = new Intent(CamFFmpegActivity.this, FFmpegService.class);
        // Bound in onStart and unbound in onStop, so each start is paired with exactly one unbind.
        // The listener is set again on every connect.
        bindService(ffmpegIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    /**Method called when any option's click is performed, based on the id of the clicked view
     * (View.getId())
     * @param v View that was clicked(One of Original, Reverse, Loop, Proceed) */
    public void buttonClick(View v) {
        // Option clicks are ignored while a task is running, which stops a second operation from
        // overwriting a task's output or the selection.
        if (taskRunning) {
            return;
        }
        switch (v.getId()) {
            case R.id.original:
                // Re-selecting the original needs no task and plays the source file straight away.
                if (selectedOption != v.getId()) {/*Nothing happens if the option is already selected */
                    videoClipper.setTouchEnabled(true);
                    // The source is laid out afresh, so the next crop is taken from its position.
                    cropDimensions = null;
                    applyDrawableToView(selectedOption, circleIcon);
                    applyDrawableToView(v.getId(), checkIcon);
                    selectedOption = v.getId();
                    videoView.setVideoPath(sourceFile.getAbsolutePath());
                }
                break;
            case R.id.looping:
                if (selectedOption != v.getId()) {
                    // The selection and icons change only when the task actually starts. The
                    // preview switches to the new file later, in onComplete for opid 17.
                    if (startFFmpegTask(17, loopFile.getAbsolutePath())) {
                        videoClipper.setTouchEnabled(false);/*Disable trimming via slider for looping and reversed videos*/
                        applyDrawableToView(selectedOption, circleIcon);
                        applyDrawableToView(v.getId(), checkIcon);
                        selectedOption = v.getId();
                    }
                }
                break;
            case R.id.reverse:
                if (selectedOption != v.getId()) {
                    if (startFFmpegTask(23, reverseFile.getAbsolutePath())) {
                        videoClipper.setTouchEnabled(false);/*Disable trimming via slider for looping and reversed videos*/
                        applyDrawableToView(selectedOption, circleIcon);
                        applyDrawableToView(v.getId(), checkIcon);
                        selectedOption = v.getId();
                    }
                }
                break;
            case R.id.proceed:
                Log.e("VidLog", "width : " + videoView.getWidth());
                Log.e("VidLog", "height : " + videoView.getHeight());
                Log.e("VidLog", "container width : " + videoFrame.getWidth());
                Log.e("VidLog", "container height : " + videoFrame.getHeight());
                Log.e("VidLog", "parentAspectRatio : " + videoView.getParentAspectRatio());
                Log.e("VidLog", "viewAspectRatio : " + videoView.getVideoAR());
                Log.e("VidLog", "XPos : " + videoView.getX());
                Log.e("VidLog", "YPos : " + videoView.getY());
                Log.e("VidLog", "LeftPos : " + videoView.getLeft());
                Log.e("VidLog", "TopPos : " + videoView.getTop());
                Log.e("VidLog", "XTrans : " + videoView.getTranslationX());
                Log.e("VidLog", "YTrans : " + videoView.getTranslationY());
                Log.e("VidLog", "ResizeFactor : " + videoView.getResizeFactor());
                // Looping and reverse return their existing output directly. If the file does not
                // exist yet (for example the task is still running or failed), the click does
                // nothing. The original selection needs a crop task, and its result is returned
                // from onComplete.
                switch (selectedOption) {
                    case R.id.original:
                        /*Crop the original video; the result is returned in ffmpegCallback*/
                        startFFmpegTask(13, croppedFile.getAbsolutePath());
                        break;
                    case R.id.looping:
                        if (loopFile.exists()) {
                            Intent intent = new Intent();
                            intent.putExtra("result", loopFile.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        break;
                    case R.id.reverse:
                        if (reverseFile.exists()) {
                            Intent intent = new Intent();
                            intent.putExtra("result", reverseFile.getAbsolutePath());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                        break;
                }
        }
    }
}
