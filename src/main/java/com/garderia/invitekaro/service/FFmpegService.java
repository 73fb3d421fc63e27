/*
 * Runs chains of media-processing commands one at a time through the ffmpeg field and reports
 * progress to one FFmpegListener. onStartCommand takes an operation code from the FConfig
 * parcelable or the ffOp extra, then builds or reads command arrays and launches the first one.
 * Each later step is chosen in the callback's b() from the shared fields audioPadCommand,
 * pendingCommands, ffCommand, ffErrorCommand and operation. state holds -13 while a job runs,
 * which blocks new starts, and -17 once b() completes it. Clients bind through FFmpegBinder to set
 * the listener.
 */
package com.garderia.invitekaro.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import c.a.a.d_2;
import c.a.a.e_2;

import com.garderia.invitekaro.FileStorage;
import com.garderia.invitekaro.model.CardTemplate;

import java.io.File;
import java.util.LinkedList;

public class FFmpegService extends Service {

    private e_2 ffmpeg;

    private FFmpegListener listener;

    private int state = -1;
    private boolean ready = false;

    private int operation = -1;
    private int startId;

    private String videoOutput;
    private String gifOutput;
    private String inputOutput;

    private CardTemplate config;

    /**
     * Read from the ffCmd, ffECmd and AudPadCmd extras for operations 29, 31 and 43. In b(), null
     * means not given or already run.
     */
    private String[] ffCommand, ffErrorCommand, audioPadCommand;
    /**
     * Commands read from con_0 up to con_(n-1). They are drained one per b() call before ffCommand
     * runs, then set to null.
     */
    private LinkedList<String[]> pendingCommands;

    private FFmpegBinder binder = new FFmpegBinder();

    /**
     * Called only from onCreate, so ready is fixed for the service's lifetime. A listener set
     * later misses onReady and can read isReady instead.
     */
    private void initialize() {
        // initialize ffmpeg process
        ffmpeg = e_2.c(this);
        ready = ffmpeg.d();
        if(listener != null)
            listener.onReady(ready);
    }

    d_2 callback = new d_2() {
        // a() and e() clear this flag and d() sets it, so the value passed to onComplete reflects
        // whichever of them ran last.
        private boolean succeeded = false;
        @Override
        public void a() {
            succeeded = false;
        }

        @Override
        public void b() {


            // Example order for operation 31 with AudPadCmd, ncon=2, ffCmd and ffECmd.
            // onStartCommand runs the pad command. The following b() calls then run con_0, then
            // con_1, and next find the queue empty and run ffCmd. The next runs ffECmd and clears
            // it. The next finds no GIF and starts the palette pass. The last finds the GIF and
            // completes.
            if(audioPadCommand != null || pendingCommands != null){

                // When the queue is empty the pad command and the queue are cleared so the next
                // finish skips this branch and the main command runs only once.
                if (!runQueuedCommand()) {
                    audioPadCommand = null;
                    pendingCommands = null;
                    runCommand();
                }

            }else if(runErrorCommand()){

                // runErrorCommand has already launched ffECmd here, and it does so whenever ffECmd
                // was given, whatever succeeded holds. Clearing it lets the next b() go on to
                // completion.
                ffErrorCommand = null;

            }else if(operation == 31){

                // runCommand deletes the GIF before the main command, so a missing file means the
                // palette pass is still to run. A present file means it has already run.
                File residualGif = gifOutput !=null? new File(gifOutput) : null;

                if(residualGif != null && residualGif.exists()) {

                    state = -17;
                    stopSelf(startId);
                    if(listener != null)
                        listener.onComplete(succeeded,operation, videoOutput, gifOutput);

                }else{

                    runGifPalette();
                }

            }else{

                state = -17;
                stopSelf(startId);
                if(listener != null) {
                    // Operation 43 reports inputOutput. A job started from FConfig reports the
                    // config title instead of either path.
                    String output = (operation == 43)? inputOutput : videoOutput;
                    listener.onComplete( succeeded,operation, config != null? config.getTitle() : output, gifOutput);
                }
            }
        }

        @Override
        public void c(String message) {
            Log.e("ffmpegLog", "onProgress : "+ message );
        }

        @Override
        public void d(String message) {
            succeeded = true;
        }

        @Override
        public void e(String message) {

            // The full message is logged first. A message over 4000 characters is also logged as
            // its tail: 10000 characters gives substring(6000, 10000).
            int length = message.length();
            Log.e("ffmpegLog", "onFailure : "+ message );

            if( length > 4000 )
                Log.e("ffmpegLog", "onFailure : last lines of log : "+ message.substring( (length - 4000)  ,length) );

            succeeded = false;

        }


    };

    /**
     * Returns true once ffECmd is given, even after a launch exception; that exception reports -5
     * and stops the service.
     */
    private boolean runErrorCommand() {
        if(ffErrorCommand != null) {
            // try running ffmpeg command
            try {
                ffmpeg.b(ffErrorCommand, callback);
            } catch (Exception e) {
                if(listener != null)
                    listener.onError( -5 );
                stopSelf(startId);
            }
            return true;
        }
        return false;
    }
    /**
     * Returns false when the queue is null or empty, which callers take as the signal to run
     * ffCommand.
     */
    private boolean runQueuedCommand() {

        if(pendingCommands != null){
            String[] command = pendingCommands.poll();
            if(command != null) {
                try {
                    ffmpeg.b(command, callback);
                } catch (Exception e) {
                    if(listener != null)
                        listener.onError( -5 );
                    stopSelf(startId);
                }
                return true;
            }
        }

        return false;
    }
    /**
     * Called only from onStartCommand. Afterwards the non-null audioPadCommand keeps b() on the
     * queue branch until the queue is used up.
     */
    private boolean runAudioPadCommand() {
        if(audioPadCommand != null) {
            // try running ffmpeg command
            try {
                ffmpeg.b(audioPadCommand, callback);
            } catch (Exception e) {
                if(listener != null)
                    listener.onError( -5 );
                stopSelf(startId);
            }

            return true;
        }
        return false;
    }
    /**
     * Builds the GIF from videoOutput at 25/2 = 12.5 fps. A copy 360 px wide builds a palette per
     * frame (stats_mode=single), which paletteuse applies with new=1 to a copy 320 px wide; h=-1
     * keeps the aspect ratio. Any old GIF is deleted first, and nothing runs when gifOutput is
     * null.
     */
    private void runGifPalette() {
        File file = gifOutput != null ? new File(gifOutput) : null;
        if(file != null){
            if (file.exists()) file.delete();
            String[] command = new String[]{ "-i", videoOutput , "-r", "25/2", "-lavfi",
                    "[0:v]split[a][b];[a]scale=w=360:h=-1[ascaled];[b]scale=w=320:h=-1[bscaled];[ascaled]palettegen=stats_mode=single[palette];[bscaled][palette]paletteuse=new=1",
                    gifOutput };
            // try running ffmpeg command
            try {
                ffmpeg.b(command, callback);
            } catch (Exception e) {
                if(listener != null)
                    listener.onError( -11 );
                stopSelf(startId);
            }
        }

    }
    /**
     * Needs videoOutput or inputOutput, otherwise it reports -11. Old outputs, and for operation
     * 31 the GIF, are deleted first so that b() only sees files this run writes. With no
     * ffCommand, operation 31 goes straight to the palette pass if the video exists.
     */
    private void runCommand() {

        File file = videoOutput != null ? new File(videoOutput) : null;
        File inFile = inputOutput != null ? new File(inputOutput) : null;

        if( file != null || inFile != null){

            if(ffCommand != null) {

                if (file != null && file.exists())
                    file.delete();

                if (inFile != null && inFile.exists())
                    inFile.delete();

                if (operation == 31 && gifOutput != null)
                    new File(gifOutput).delete();


                // try running ffmpeg command
                try {

                    ffmpeg.b(ffCommand, callback);
                } catch (Exception e) {
                    if(listener != null)
                        listener.onError( -5 );
                    stopSelf(startId);
                }
            }else if( operation == 31 && file.exists()){

                runGifPalette();
            }

        }else{

            if(listener != null)
                listener.onError( -11 );
            stopSelf(startId);
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int getOperation() { return operation; }

    public int getState(){
        return state;
    }
    public boolean isReady(){ return ready; }

    public void setListener(FFmpegListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new FileStorage( this );
        initialize();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;

        // A start before ready is rejected with -3. While state is -13 a new start is ignored with
        // no callback, yet its startId still replaces the stored one.
        if( !ready ){

          if(listener != null)
              listener.onError( -3 );

          stopSelf( startId );

        }else if( state != -13 ){

            state = -13;
            if(listener != null)
                listener.onStart();

            // With a CardTemplate extra, the config's backgroundColor field becomes the operation
            // code. Without it, the code and output paths come from plain extras.
            config = intent.getParcelableExtra("FConfig");
            if( config == null ) {

                operation = intent.getIntExtra("ffOp", 0);
                videoOutput = intent.getStringExtra("ffVOutput");
                gifOutput = intent.getStringExtra("ffGOutput");
                inputOutput = intent.getStringExtra("ffIOutput");
            }else{
                operation = config.backgroundColor;
            }


            String[] command;
            switch (operation) {
                // Template cases read the clip at greeting, seek with -ss scaleX and limit it with
                // -t scaleY. They crop to translationX by translationY at offset (rotation, alpha)
                // and write to getTitle().
                case 13:

                    String[] cmd;

                    // marginEnd is used as an ARGB color to overlay. Its alpha sets the opacity,
                    // and rotateLeft by 8 moves alpha to the last byte: 0x80FF0000 gives opacity
                    // 128/255 ≈ 0.502 and color=#ff000080. Odd sizes go up by one, so 301x201
                    // becomes 302x202.
                    if(config.marginEnd != 0){

                        double opac = Color.alpha(config.marginEnd)/255D;
                        int w = (int) config.translationX;
                        int h =  (int) config.translationY;

                        if(w%2 > 0) w = w+1;
                        if(h%2 > 0) h = h+1;

                        cmd = new String[] { "-t", "" + config.scaleY,
                                "-ss", "" + config.scaleX,
                                "-i", config.greeting ,
                                "-f", "lavfi",
                                "-i", "color=#"+ String.format("%08x", Integer.rotateLeft(config.marginEnd, 8))+":s="+  w + "x" + h,
                                "-lavfi", "crop="+w+":"+h+":"+ config.rotation +":"+ config.alpha +"[crop];[crop][1:v]blend=shortest=1:all_mode=overlay:all_opacity="+opac,
                                config.getTitle() };

                    }else{ // no opac color to overlay

                        cmd = new String[] { "-t", "" + config.scaleY,
                                "-ss", "" + config.scaleX,
                                "-i", config.greeting,
                                "-vf", "crop=" + config.translationX + ":" + config.translationY + ":" + config.rotation + ":" + config.alpha,
                                config.getTitle() };

                    }

                    try {
                        ffmpeg.b(cmd, callback);
                    } catch (Exception e) {
                        if(listener != null)
                            listener.onError( -5 );
                        stopSelf(startId);
                    }
                    break;

                // Concatenates the clip with its reverse, so it plays forward then backward, and
                // crops the result.
                case 17:

                    command = new String[] { "-t", "" + config.scaleY,
                            "-ss", "" + config.scaleX,
                            "-i", config.greeting ,
                            "-lavfi", "reverse[reverse];[0][reverse]concat[con];[con]crop="+config.translationX+":"+config.translationY+":"+ config.rotation +":"+ config.alpha,
                            config.getTitle() };
                    try {
                        ffmpeg.b(command, callback);
                    } catch (Exception e) {
                        if(listener != null)
                            listener.onError( -5 );
                        stopSelf(startId);
                    }

                    break;

                // Crops first, then reverses only the cropped stream.
                case 23:

                    command = new String[] { "-t", "" + config.scaleY,
                            "-ss", "" + config.scaleX,
                            "-i", config.greeting ,
                            "-lavfi", "crop="+config.translationX+":"+config.translationY+":"+ config.rotation +":"+ config.alpha +"[crop];[crop]reverse",
                            config.getTitle() };
                    try {
                        ffmpeg.b(command, callback);
                    } catch (Exception e) {
                        if(listener != null)
                            listener.onError( -5 );
                        stopSelf(startId);
                    }

                    break;

                case 29:
                case 31:
                case 43:

                    int n = intent.getIntExtra("ncon", 0);
                    String[] commands;

                    // New commands are appended to any list already present. Missing con_i entries
                    // are skipped, so ncon=3 with only con_0 and con_2 queues two commands.
                    if( n > 0 ){
                        if (pendingCommands == null)
                            pendingCommands = new LinkedList<>();
                        for (int i = 0; i < n; i++){
                            commands = intent.getStringArrayExtra("con_" + i);
                            if(commands != null)
                                pendingCommands.add(commands);
                        }
                    }

                    audioPadCommand = intent.getStringArrayExtra("AudPadCmd");
                    ffCommand = intent.getStringArrayExtra("ffCmd");
                    ffErrorCommand = intent.getStringArrayExtra("ffECmd");

                    if ( !runAudioPadCommand() && !runQueuedCommand()) {
                        // Nothing was launched, so the queue is empty. Dropping it lets b() move
                        // past the queue branch once ffCommand ends.
                        pendingCommands = null;
                        runCommand();
                    }

                    break;

                case 37:
                case 59:

                    // Runs one command supplied by the caller with no follow-up steps, so the next
                    // b() completes the job.
                    command = intent.getStringArrayExtra("ffCmd");
                    try {
                        ffmpeg.b(command, callback);
                    } catch (Exception e) {
                        if(listener != null)
                            listener.onError( -5 );
                        stopSelf(startId);
                    }
                    break;

                case 47:

                    // Zooms in by 0.5 in total at 24 fps. With scaleY = 2 there are 48 frames,
                    // each adding 0.5/48 ≈ 0.0104. The crop is upscaled 4x before zoompan, and s=
                    // brings the output back to the crop size.
                    float secs = (24 * config.scaleY);
                    double increment = 0.5 / Math.round(secs);

                    command = new String[] { "-t", "" + config.scaleY,
                            "-ss", "" + config.scaleX,
                            "-i", config.greeting ,
                            "-lavfi", "crop="+config.translationX+":"+config.translationY+":"+ config.rotation +":"+ config.alpha +"[crop];[crop]scale=w=iw*4:h=ih*4[scaleup];[scaleup]zoompan='zoom+"+ increment +"':x='iw/2-(iw/zoom)/2':y='ih/2-(ih/zoom)/2':d=1:fps=24:s="+ (int) config.translationX + "x" + (int) config.translationY,
                            config.getTitle() };
                    try {
                        ffmpeg.b(command, callback);
                    } catch (Exception e) {
                        if(listener != null)
                            listener.onError( -5 );
                        stopSelf(startId);
                    }

                    break;

                case 53:

                    // Pulses the zoom. For scaleY = 2.5, frames = 60 and stepFrames = 30. While
                    // the output frame number mod 60 is at most 30, the zoom grows by 0.5/30 ≈
                    // 0.0167 from the previous frame's zoom; otherwise it shrinks by the same
                    // amount.
                    float s = (24 * config.scaleY);
                    int frames = Math.round(s);
                    int stepFrames = (int) ((frames * 0.5));

                    increment =  0.5 / stepFrames;
                    command = new String[] { "-t", "" + config.scaleY,
                            "-ss", "" + config.scaleX,
                            "-i", config.greeting ,
                            "-lavfi", "crop="+config.translationX+":"+config.translationY+":"+ config.rotation +":"+ config.alpha +"[crop];[crop]scale=w=iw*4:h=ih*4[scaleup];[scaleup]zoompan='if(lte(mod(on, "+ frames +"), "+stepFrames+"),pzoom+"+ increment +", pzoom-"+ increment +")':x='iw/2-(iw/zoom)/2':y='ih/2-(ih/zoom)/2':d=1:fps=24:s="+ (int) config.translationX + "x" + (int) config.translationY,
                            config.getTitle() };
                    try {
                        ffmpeg.b(command, callback);
                    } catch (Exception e) {
                        if(listener != null)
                            listener.onError( -5 );
                        stopSelf(startId);
                    }

                    break;

                case 61:

                    // Any color but 0 is overlaid, as in the crop job; no color ends in error -13.
                    if(config.marginEnd != 0) {

                        double opac = Color.alpha(config.marginEnd)/255D;
                        int w = (int) config.translationX;
                        int h =  (int) config.translationY;

                        if(w%2 > 0) w = w+1;
                        if(h%2 > 0) h = h+1;

                        // Unlike case 13 there is no trim or crop. The color source still uses the
                        // size from translationX and translationY, rounded up to even.
                        command = new String[]{
                                "-i", config.greeting ,
                                "-f", "lavfi",
                                "-i", "color=#"+ String.format("%08x", Integer.rotateLeft(config.marginEnd, 8))+":s="+  w + "x" + h,
                                "-lavfi", "[0:v][1:v]blend=shortest=1:all_mode=overlay:all_opacity="+opac,
                                config.getTitle() };

                        try {
                            ffmpeg.b(command, callback);
                        } catch (Exception e) {
                            if(listener != null)
                                listener.onError( -5 );
                            stopSelf(startId);
                        }

                    }else{
                        if(listener != null)
                            listener.onError( -13 );
                        stopSelf(startId);
                    }

                    break;
            }

        }

        return START_NOT_STICKY;
    }

    /**
     * {@link FFmpegService} implementation of {@link IBinder} interface
     */
    public class FFmpegBinder extends Binder {
        public FFmpegService getService() {
            return FFmpegService.this;
        }
    }

    /**
     * FFmpeg status updates listener
     */
    public interface FFmpegListener {
        void onStart();
        /**
         * The codes come from the shown code: -3 when not ready, and -5 when a launch throws. -11
         * is sent when no output path is set or the GIF launch throws, and -13 when operation 61
         * has no color.
         */
        void onError(int errorCode);
        /**
         * For template jobs outputVideo is the config title, for operation 43 it is inputOutput,
         * and otherwise videoOutput. outputGif is gifOutput, which may be null.
         */
        void onComplete(boolean succeeded, int operation, String outputVideo, String outputGif);
        void onReady(boolean ready);
    }
}
