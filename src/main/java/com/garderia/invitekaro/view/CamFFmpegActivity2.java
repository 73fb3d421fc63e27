/*
 * Hosts a video editor that previews a source clip inside a frame sized to a given aspect ratio,
 * with trim, effect and colour-filter panels swapped in as fragments from a bottom tab bar. Each
 * rendering job is packed into a CardTemplate and sent to FFmpegService with startService. Between
 * onStart and onStop the activity stays bound to the same service to receive progress and
 * completion callbacks. Effect outputs (looping, reverse, zoom in, zoom in/out) are loaded back
 * into the preview, whereas crop and filter outputs are returned to the caller through setResult
 * and finish. The trim range, crop offsets, filter colour, selected effect id and busy flag are
 * shared fields, read by both the UI callbacks and the job builders.
 */
package com.garderia.invitekaro.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Rect;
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
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.garderia.invitekaro.AppUtils;
import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.model.CardTemplate;
import com.garderia.invitekaro.service.FFmpegService;

import java.io.File;
import java.lang.ref.WeakReference;

import i.a.a.b_2;

public class CamFFmpegActivity2 extends CardActivity implements CardAssetCache, TrimHost {
    private PlaybackLoopHandler loopHandler;
    private View filterOverlay;
    private ImageView playIcon;
    private ImageView maskView;
    private ProgressBar progressBar;
    private FrameLayout videoFrame;
    private CropSupportingVideoView videoView;
    /**
     * Crop offsets and size in source-video pixels, in the order x, y, width, height. It is null
     * until the first job, cleared when the original is picked again, and kept across recreation
     * under the key CDim.
     */
    private float[] cropDimensions;
    /**
     * Id of the last effect chosen through changeFilter or playEffect; it stays 0 until then, and
     * buttonClick uses it to pick which output to return.
     */
    private int selectedId;
    private File originalFile;
    private File croppedFile;
    /**
     * Temp outputs, one per effect, named with the type extra as a prefix so that different types
     * get separate files.
     */
    private File loopingFile;
    private File reverseFile;
    private File zoomInFile;
    private File zoomInOutFile;

    private File filteredFile;
    private FileStorage fileManager;
    private int filterColor;
    /**
     * Last known trim start and end in milliseconds, copied from the trim fragment whenever
     * another panel is shown, so jobs started from another panel still use the chosen range.
     */
    private long[] trimRange=new long[2];
    private double aspectRatio;
    private String type;
    private FFmpegService ffmpegService;
    private boolean hasMask=false;
    /**
     * processing is true while a job runs and makes buttonClick do nothing; serviceRunning mirrors
     * the service's ready flag.
     */
    private boolean serviceRunning=false,processing=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileManager =new FileStorage(this);
        Intent intent=getIntent();
        // Full screen width in pixels from the system resources, the widest the preview frame may
        // be.
        float screenWidth= Resources.getSystem().getDisplayMetrics().widthPixels;
        hasMask=intent.getBooleanExtra("o",false);
        originalFile=(File)intent.getSerializableExtra("fp");
        type=intent.getStringExtra("type");
        // With a type of, say, story, the looping output becomes story_br.mp4; with no type it is
        // br.mp4.
        loopingFile= fileManager.getTempFile(type==null?"br.mp4":type+"_br.mp4");
        reverseFile= fileManager.getTempFile(type==null?"reverse.mp4":type+"_reverse.mp4");
        croppedFile= fileManager.getTempFile(type==null?"cropped.mp4":type+"_cropped.mp4");
        zoomInFile= fileManager.getTempFile(type==null?"zoomin.mp4":type+"_zoomin.mp4");
        zoomInOutFile= fileManager.getTempFile(type==null?"zoominout.mp4":type+"_zoominout.mp4");
        filteredFile=fileManager.getTempFile(type==null?"filtered.mp4":type+"_filtered.mp4");
        aspectRatio=intent.getDoubleExtra("ar",1d);
        setContentView(R.layout.cam_ffmpeg_activity2);
        progressBar=findViewById(R.id.progress);
        videoFrame=findViewById(R.id.vid_frame);
        filterOverlay=findViewById(R.id.filter);
        // Frames wider than tall take the full screen width; others are narrowed by the ratio and
        // rounded to nearest. For a 1080-pixel screen and ratio 0.75 this gives 810; for ratio 1.5
        // it gives 1080, and the 1.5:1 dimension ratio below then makes the frame 720 tall.
        int frameWidth= aspectRatio>1d?(int)screenWidth:(int)(screenWidth*(aspectRatio)+.5);
        Rect parentRect=new Rect();
        ConstraintLayout parent=findViewById(R.id.parent);
        ConstraintSet set=new ConstraintSet();
        set.clone(parent);
        set.constrainWidth(R.id.vid_frame,frameWidth);
        set.setDimensionRatio(R.id.vid_frame, aspectRatio +":1");
        set.applyTo(parent);
        maskView=findViewById(R.id.mask);
        videoView=findViewById(R.id.video_view);
        playIcon=findViewById(R.id.icon_video_play);

        videoView.setCropMode(true);
        videoView.setParentAspectRatio((float) aspectRatio);
        videoView.setOnPreparedListener(preparedListener);
        // On a fresh start, effect outputs from a previous session are deleted so changeFilter
        // regenerates them. On recreation they are kept, and the saved filter and crop are
        // restored.
        if(null==savedInstanceState) {
            // Only the four effect outputs are cleared here; the cropped and filtered files are
            // deleted just before their own job is sent.
            if(loopingFile.exists())loopingFile.delete();
            if(reverseFile.exists())reverseFile.delete();
            if(zoomInFile.exists())zoomInFile.delete();
            if(zoomInOutFile.exists())zoomInOutFile.delete();
        }else{
            filterColor =savedInstanceState.getInt("FilCol",0);
            cropDimensions=savedInstanceState.getFloatArray("CDim");
        }
        // Reapplies a filter colour restored from saved state, so the tint survives recreation.
        if(filterColor !=0){
            filterOverlay.setBackgroundColor(filterColor);
            filterOverlay.setVisibility(View.VISIBLE);
        }
        videoView.setEnableTouch(true);
        // Tapping a paused preview resumes it from the trim start and, when the original clip is
        // selected in the trim panel, restarts the end-of-range check.
        videoView.setOnClickListener(view->{
            Log.e("Click","videoView onClick called");
            if(!videoView.isPlaying()){
                playIcon.setVisibility(View.GONE);
                videoView.resume();
                Fragment currentFragment=getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if(currentFragment instanceof VideoTrimFragment){
                    videoView.seekTo((int)((VideoTrimFragment)currentFragment).getStartTime());
                    if(loopHandler!=null&&
                            ((VideoTrimFragment)currentFragment).getSelectedId()==R.id.original)
                        loopHandler.sendEmptyMessage(73);
                }
            }
        });
        // Posted so it runs after layout, when the frame has a real size. The mask and filter
        // overlay are stretched to cover the frame, and the frame's bounds within its parent are
        // handed to the video view.
        videoFrame.post(()->{
            float maskWidth=(float)videoFrame.getWidth();
            float maskHeight=(float)videoFrame.getHeight();
            if(hasMask){
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) maskView.getLayoutParams();
                layoutParams.width=(int)maskWidth;
                layoutParams.height=(int)maskHeight;
                maskView.setLayoutParams(layoutParams);
                maskView.setVisibility(View.VISIBLE);
            }
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) filterOverlay.getLayoutParams();
            layoutParams.width=(int)maskWidth;
            layoutParams.height=(int)maskHeight;
            filterOverlay.setLayoutParams(layoutParams);
            parentRect.top=videoFrame.getTop();
            parentRect.left=videoFrame.getLeft();
            parentRect.right=videoFrame.getRight();
            parentRect.bottom=videoFrame.getBottom();
            videoView.setParentRect(parentRect);
        });
        RadioGroup bottomNavigation = findViewById(R.id.effect_bottom_navigation);
        bottomNavigation.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.action_effect:
                    showFragment("FRAGMENT_EFFECT", null);
                    break;
                case R.id.action_trim:
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("is_trim", true);
                    showFragment("fragment_trim", bundle);
                    break;
                case R.id.action_filter:
                    showFragment("fragment_filter", null);
                    break;
            }
        });
        // Checking the trim tab fires the listener, so the trim fragment is the first panel shown,
        // with is_trim set.
        bottomNavigation.check(R.id.action_trim);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // A zero colour and a null crop are not written, and restoring then yields the same 0 and
        // null defaults.
        if(cropDimensions !=null)
            outState.putFloatArray("CDim", cropDimensions);
        if(filterColor !=0)
            outState.putInt("FilCol", filterColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding only while started means callbacks reach this activity only while it is visible;
        // jobs themselves are sent as started commands, not through the binding.
        bindService(new Intent(this,FFmpegService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }
    private ServiceConnection serviceConnection=new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Registers the callback on each connect. A service state of -13 is treated as a job
            // already running, so the spinner and busy flag are restored when the activity starts
            // again.
            ffmpegService=((FFmpegService.FFmpegBinder)iBinder).getService();
            ffmpegService.setListener(ffmpegCallback);
            if(ffmpegService.getState()==-13) {
                processing = true;
                progressBar.setVisibility(View.VISIBLE);
            } else if(!serviceRunning)serviceRunning=ffmpegService.isReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
    private FFmpegService.FFmpegListener ffmpegCallback=new FFmpegService.FFmpegListener() {
        @Override
        public void onComplete(boolean b, int i, String s, String s1) {
            // Every completion, successful or not, hides the spinner and clears the busy flag;
            // failures are otherwise only logged here.
            progressBar.setVisibility(View.INVISIBLE);
            processing=false;
            Log.e("FFTest","onFinished success : "+b+" opType : "+i+" outputFilePath : "+s);
            if(b){
                switch (i){
                    // effect previews: looping, reverse, zoom in, zoom in/out
                    case 17:
                    case 23:
                    case 47:
                    case 53:
                        // The output path is played in the preview; the prepared listener then
                        // starts playback.
                        videoView.setVideoPath(s);
                        break;
                    // final crop or filter output
                    case 13:
                    case 61:
                        // The output path goes back to the caller under the result key, ending the
                        // editor.
                        Intent data=new Intent();
                        data.putExtra("result",s);
                        setResult(RESULT_OK,data);
                        finish();
                        break;
                }
            }
        }

        @Override
        public void onReady(boolean b) {

            serviceRunning=b;
        }

        @Override
        public void onStart() {
            processing=true;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(int i) {
            Log.e("CFALog", "ffmpegCallback ==> onError errorCode : " + i);
            // Shows a generic message; the error code itself is only logged.
            Toast.makeText(CamFFmpegActivity2.this, R.string.generic_client_error, Toast.LENGTH_SHORT).show();

        }

    };
    /**
     * Polls the preview every 80 ms to keep playback inside the trim range. It holds the view and
     * the activity weakly, so a pending message does not keep a finished activity alive, and it
     * stops reposting once the activity is gone.
     */
    private static class PlaybackLoopHandler extends Handler{
        private final WeakReference<CropSupportingVideoView >viewRef;
        private final WeakReference<CamFFmpegActivity2> activityRef;
        PlaybackLoopHandler(CropSupportingVideoView  view,CamFFmpegActivity2 activity){
            viewRef=new WeakReference<>(view);
            activityRef=new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            CropSupportingVideoView  view=viewRef.get();
            CamFFmpegActivity2 activity=activityRef.get();
            if(activity!=null){
                Fragment currentFragment=activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                if(view!=null&&currentFragment instanceof VideoTrimFragment){
                    long currentPos=view.getCurrentPosition();
                    // Past the end, playback jumps back to the trim start. With a range of 1000 to
                    // 4000 ms and a position of 4080, the view seeks to 1000; because of the 80 ms
                    // poll, playback can run up to about one interval beyond the end.
                    if(currentPos>((VideoTrimFragment)currentFragment).getEndTime()){

                        view.pause();
                        view.start();
                        view.seekTo((int)((VideoTrimFragment)currentFragment).getStartTime());
                    }
                }
                // Reposts itself whenever the activity is reachable, even when the trim panel is
                // not showing, so the chain keeps running until its messages are removed.
                sendEmptyMessageDelayed(73,80);
            }
            super.handleMessage(msg);
        }
    }
    private MediaPlayer.OnPreparedListener preparedListener=player -> {
        // Runs each time a new path is prepared, whether it is an effect output or the original.
        videoView.setMediaPlayer(player);
        if(loopHandler==null)
            loopHandler=new PlaybackLoopHandler(videoView,CamFFmpegActivity2.this);
        if (!AppUtils.isAtLeastOreo()) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.abandonAudioFocus(null);
            }
        }
        // The player loops the whole clip; the handler narrows that to the trim range only for the
        // original clip.
        player.setLooping(true);
        playIcon.setVisibility(View.GONE);
        videoView.start();
        // Clearing pending checks first keeps a single polling chain; otherwise each new prepare
        // would add another 80 ms loop.
        loopHandler.removeMessages(73);
        Fragment currentFragment=getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(currentFragment instanceof VideoTrimFragment&&((VideoTrimFragment)currentFragment).getSelectedId()==R.id.original)
            loopHandler.sendEmptyMessage(73);
    };
    @Override
    public void onFilterSelected(int color) {
        // The colour is stored before the test. 0 means no filter and hides the overlay; any other
        // value tints it.
        if((this.filterColor =color)==0) filterOverlay.setVisibility(View.GONE);
        else{
            filterOverlay.setBackgroundColor(color);
            filterOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void showFragment(String fragmentTag, Bundle args) {
        Fragment currentFragment=getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if(currentFragment instanceof VideoTrimFragment){
            // Saved before switching panels, so that startFfmpegTask can still read the range once
            // the trim fragment is no longer current.
            trimRange[0]=((VideoTrimFragment)currentFragment).getStartTime();
            trimRange[1]=((VideoTrimFragment)currentFragment).getEndTime();
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        // A fragment found by tag is reused so its state is kept; otherwise a new one is created
        // and added over the current one, which is hidden. Both are done at once, because checking
        // a tab in onCreate calls this twice.
        if(fragment!=null){
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment, fragmentTag);
            ft.show(fragment);
            ft.commitNow();
        }else {
            // An unknown tag creates nothing, and the transaction is skipped.
            switch (fragmentTag) {
                case "fragment_filter":
                    fragment = new FilterFragment2();
                    break;
                case "fragment_trim":
                    fragment= new VideoTrimFragment();
                    break;
                case "FRAGMENT_EFFECT":
                    fragment = new FilterFragment();
                    break;
                default:
                    fragment = null;
                    break;
            }
            if (fragment != null) {
                if (args != null)
                    fragment.setArguments(args);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                if (currentFragment != null) ft.hide(currentFragment);
                ft.add(R.id.fragment_container, fragment, fragmentTag);
                ft.commitNow();
            }
        }
    }
    @Override
    public boolean isBusy(){
        // True from the service's onStart, or from a connect in state -13, until onComplete.
        return processing;
    }
    @Override
    public boolean changeFilter(int oldId, int selectedId) {
        // Returns true when a job is sent or the original is reloaded, and false for an unknown id
        // or for a looping clip over the limit.
        boolean result=false;
        this.selectedId=selectedId;
        switch (selectedId) {
            case R.id.looping:
                result=startFfmpegTask(17,loopingFile.getAbsolutePath());
                break;
            case R.id.reverse:
                result=startFfmpegTask(23,reverseFile.getAbsolutePath());
                break;
            case R.id.original:
                // The source is laid out afresh, so the next crop is taken from its position.
                cropDimensions=null;
                // The original needs no rendering, so it is loaded straight into the preview.
                videoView.setVideoPath(originalFile.getAbsolutePath());
                result=true;
                break;
            case R.id.zoomin:
                result=startFfmpegTask(47,zoomInFile.getAbsolutePath());
                break;
            case R.id.zoominout:
                result=startFfmpegTask(53,zoomInOutFile.getAbsolutePath());
                break;
            default:
        }

        return result;
    }
    private boolean startFfmpegTask(int request_id,String outputUrl) {
        Log.e("CFA2Log","startTask called : opId : "+request_id);
        Fragment currentFragment=getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        long startTime,duration;
        // The live trim fragment is preferred over the saved trimRange, which is only refreshed
        // when panels switch.
        if(currentFragment instanceof VideoTrimFragment){
            startTime=((VideoTrimFragment)currentFragment).getStartTime();
            duration=((VideoTrimFragment)currentFragment).getEndTime()-startTime;
        }else{
            startTime=trimRange[0];
            duration=trimRange[1]-trimRange[0];
        }
        // looping clips are limited to 7.5 seconds
        if(request_id==17&&duration>7500){
            b_2.b_3 builder = b_2.c(this);
            builder.j(getResources().getString(R.string.boomrang_vid_limit_error));
            builder.g(R.layout.layout_custom_cookie);
            builder.h(5000);
            builder.c(R.anim.slide_in_from_top, R.anim.slide_in_from_bottom);
            //Set exit animation resource id
            builder.d(R.anim.slide_out_to_top, R.anim.slide_out_to_bottom);
            builder.f(Gravity.TOP);
            builder.e(R.color.google_normal);
            builder.k();
            return false;
        }
        // Crop values are converted from screen pixels to source pixels by dividing by the view's
        // resize factor.
        float resizeRatio=videoView.getResizeFactor();
        float frameWidth=(float)((FrameLayout)videoView.getParent()).getWidth();
        float frameHeight=frameWidth/videoView.getParentAspectRatio();
        CardTemplate template=new CardTemplate();
        template.greeting =originalFile.getAbsolutePath();
        // Times go to the service in seconds: a trim of 2000 to 9000 ms gives a start of 2.0 and a
        // duration of 7.0.
        template.scaleX =startTime/1000f;
        template.scaleY =duration/1000f;
        template.marginEnd = filterColor;
        // A zero entry means "not yet computed", so each slot is filled from the current view
        // offset the first time and then reused. The first job therefore fixes the crop for later
        // jobs until the original is picked again, and an offset that is exactly 0 is recomputed
        // each time.
        if(cropDimensions==null)
            cropDimensions=new float[4];
        // With a resize factor of 2 and the view shifted to x = -100, the crop x becomes 50. An
        // 810-wide frame with ratio 0.75 is 1080 tall, giving a crop of 405 by 540.
        template.rotation =(cropDimensions[0]==0)?-videoView.getX()/resizeRatio:cropDimensions[0];
        template.alpha =(cropDimensions[1]==0)?-videoView.getY()/resizeRatio:cropDimensions[1];
        template.translationX =(cropDimensions[2]==0)?frameWidth/resizeRatio:cropDimensions[2];
        template.translationY =(cropDimensions[3]==0)?frameHeight/resizeRatio:cropDimensions[3];
        cropDimensions[0]= template.rotation;
        cropDimensions[1]= template.alpha;
        cropDimensions[2]= template.translationX;
        cropDimensions[3]= template.translationY;
        // The request id travels in backgroundColor, and onComplete switches on the same ids.
        template.backgroundColor =request_id;
        File fileObj=new File(outputUrl);
        // Removes any earlier output at this path before the job is queued.
        if(fileObj.exists())fileObj.delete();
        template.setTitle(outputUrl);
        Intent serviceIntent=new Intent(this, FFmpegService.class);
        serviceIntent.putExtra("FConfig", template);
        startService(serviceIntent);
        return true;
    }
    private void startFilterTask(File file){
        // Builds the filter job (id 61) for an already rendered file. Only the colour and the full
        // frame size in source pixels are set here, with no trim times or crop offsets.
        float resizeRatio=videoView.getResizeFactor();
        float frameWidth=(float)((FrameLayout)videoView.getParent()).getWidth();
        float frameHeight=frameWidth/videoView.getParentAspectRatio();
        CardTemplate template=new CardTemplate();
        template.backgroundColor =61;
        template.greeting=file.getAbsolutePath();
        template.marginEnd = filterColor;
        template.translationX =frameWidth/resizeRatio;
        template.translationY =frameHeight/resizeRatio;
        if(filteredFile.exists())filteredFile.delete();
        template.setTitle(filteredFile.getAbsolutePath());
        Intent serviceIntent=new Intent(this, FFmpegService.class);
        serviceIntent.putExtra("FConfig", template);
        startService(serviceIntent);
    }
    @Override
    public void playEffect(int selectedId) {
        // Loads an already rendered output into the preview without running a job; it does not
        // check that the file exists.
        this.selectedId=selectedId;
        switch (selectedId){
            case R.id.looping:
                videoView.setVideoURI(Uri.fromFile(loopingFile));
                break;
            case R.id.reverse:
                videoView.setVideoURI(Uri.fromFile(reverseFile));
                break;
            case R.id.original:
                videoView.setVideoURI(Uri.fromFile(originalFile));
                break;
            case R.id.zoomin:
                videoView.setVideoURI(Uri.fromFile(zoomInFile));
                break;
            case R.id.zoominout:
                videoView.setVideoURI(Uri.fromFile(zoomInOutFile));
                break;
            default:
        }
    }

    @Override
    public void pausePreviewAt(long currentPosition,long duration) {
        // Shows the play icon and holds the frame at the given millisecond position; the tap
        // listener resumes from the trim start.
        playIcon.setVisibility(View.VISIBLE);
        videoView.pause();
        videoView.seekTo((int)currentPosition);
    }

    public void buttonClick(View view) {
        // Ignored while a job is running.
        if(processing) return;
        // The original is cropped (id 13); any other effect with a filter colour gets a filter
        // pass; otherwise the effect file is returned as it is. Before any effect is picked,
        // selectedId is 0, which getEffectFile maps to the cropped file.
        if(selectedId==R.id.original){
            startFfmpegTask(13,croppedFile.getAbsolutePath());
        }else if(filterColor !=0) {
            startFilterTask(getEffectFile(selectedId));
        }else{
            Intent data=new Intent();
            data.putExtra("result", getEffectFile(selectedId).getAbsolutePath());
            setResult(RESULT_OK,data);
            finish();
        }
    }

    @Override
    public double getVideoRatio(){
        return aspectRatio;
    }
    @Override
    public File getVideoFile(){
        return originalFile;
    }
    @Override
    public File getEffectFile(int effect){
        // Maps an effect id to its file; any id other than the five effects falls back to the
        // cropped output.
        File file;
        switch (effect){
            case R.id.looping:
                file= loopingFile;
                break;
            case R.id.reverse:
                file= reverseFile;
                break;
            case R.id.original:
                file= originalFile;
                break;
            case R.id.zoomin:
                file= zoomInFile;
                break;
            case R.id.zoominout:
                file= zoomInOutFile;
                break;
            default:
                file= croppedFile;
        }
        return file;
    }
}
