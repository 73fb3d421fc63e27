/*
 * Shows a crossfading preview of the chosen images at a target aspect ratio and, when Done is
 * pressed, asks FFmpegService to render the same images into a video file. onCreate reads the
 * paths, output file and ratio from the intent and sizes the preview. onStart binds the service
 * and starts the slideshow, and onStop stops the slideshow and unbinds. buildFFmpegArgs turns the
 * images into an ffmpeg command in which each image is fitted over a blurred fill and faded in
 * over the previous one every four seconds. When the service reports operation 59 as successful,
 * the video goes to CamFFmpegActivity2, and that activity's result is passed back to this
 * activity's caller.
 */
package com.garderia.invitekaro.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.garderia.invitekaro.BlurredCropper;
import com.garderia.invitekaro.ImageUtil;
import com.garderia.invitekaro.R;
import com.garderia.invitekaro.service.FFmpegService;

import java.io.File;
import java.util.LinkedList;

public class FFmpegSlideShow extends CardActivity {

    private FFmpegService ffmpegService;
    private ConstraintLayout rootLayout;
    private ImageView frontImage;
    private ImageView backImage;
    private int viewWidth;
    private int viewHeight;
    private double aspectRatio;
    private String[] inputPaths;
    /**
     * Index of the image loaded most recently; it wraps to 0 past the last path each time a hidden
     * view is refilled.
     */
    private int currentIndex = 0;
    /**
     * Tells advanceSlide which view to fade in next; it flips on every advance.
     */
    private boolean firstOnFront = false;

    private boolean ffmpegReady = false;
    private boolean portrait;
    private File outputFile;
    private String mediaType;

    /**
     * Needs inputPaths to hold at least one entry, and viewWidth and viewHeight set in onCreate.
     * It loads image 0 into backImage and image 1 (or image 0 again when there is only one) into
     * frontImage, then schedules the first fade after 4 s.
     */
    private void startSlideshow() {
        currentIndex = 0;
        showImage(backImage, ImageUtil.decodeSampledFile(inputPaths[0], viewHeight, viewWidth));
        if (++currentIndex >= inputPaths.length)
            currentIndex = 0;
        showImage(frontImage, ImageUtil.decodeSampledFile(inputPaths[currentIndex], viewHeight, viewWidth));
        frontImage.postDelayed(slideRunnable, 4000);
    }

    private void stopSlideshow() {
        // Every reschedule posts on frontImage, so this is the queue any pending slide sits in.
        frontImage.removeCallbacks(slideRunnable);
    }

    private Runnable slideRunnable = () -> advanceSlide();

    /**
     * Each advance fades one view out and the other in over 1 s. When the fade-out ends, the
     * hidden view is refilled with the next image and the next advance is posted 4 s later, so
     * slides change every 5 s.
     */
    private void advanceSlide() {
        if (!firstOnFront) {//backImage is front
            backImage.animate().alpha(0).setDuration(1000).withEndAction(() -> {
                if (++currentIndex >= inputPaths.length)
                    currentIndex = 0;
                showImage(backImage, ImageUtil.decodeSampledFile(inputPaths[currentIndex], viewHeight, viewWidth));
                frontImage.postDelayed(slideRunnable, 4000);
            });
            frontImage.animate().alpha(1).setDuration(1000);
            frontImage.bringToFront();
            firstOnFront = true;
        } else {//frontImage is front
            frontImage.animate().alpha(0).setDuration(1000).withEndAction(() -> {
                if (++currentIndex >= inputPaths.length)
                    currentIndex = 0;
                showImage(frontImage, ImageUtil.decodeSampledFile(inputPaths[currentIndex], viewHeight, viewWidth));
                frontImage.postDelayed(slideRunnable, 4000);
            });
            backImage.animate().alpha(1).setDuration(1000);
            backImage.bringToFront();
            firstOnFront = false;
        }
        rootLayout.requestLayout();
    }

    /**
     * Each image becomes a 5 s stream of the still through -loop 1 -t 5 -i path. Its filter text
     * ends in [inp i], and for i > 0 a fade shifts it to start at 4·i seconds as [finp i]. The
     * overlay chain then stacks the images in order and ends in [v].
     */
    private String[] buildFFmpegArgs() {
        //args to hold the arguments
        LinkedList<String> args = new LinkedList<>();
        LinkedList<String> filterList = new LinkedList<>();
        //lavfiBuilder to build separate lavfi argument
        StringBuilder lavfiBuilder = new StringBuilder();
        //Bitmap options to retrieve bitmap information from file
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        bmpOptions.inJustDecodeBounds = true; //not really decode pixel by pixel, just bounds
        //now build the command
        String prevFilterName = null;
        // Start time for input 1; it rises by 4 after each later input, so input i starts at 4·i s
        // and overlaps the previous 5 s input by 1 s, during which its 0.75 s alpha fade runs.
        float startTime = 4;
        for (int i = 0; i < inputPaths.length; i++) {
            // With inJustDecodeBounds only outWidth and outHeight are filled, which gives each
            // image's ratio without loading its pixels.
            BitmapFactory.decodeFile(inputPaths[i], bmpOptions);
            final double inputWidth = bmpOptions.outWidth;
            final double inputHeight = bmpOptions.outHeight;
            final double imageRatio = inputWidth / inputHeight;
            //set loop to true (loop 1), set duration to 5 second (-t 5), and add input (-i path)
            args.add("-loop");
            args.add("1");
            args.add("-t");
            args.add("5");
            args.add("-i");
            args.add(inputPaths[i]);
            //now for output filter
            String fadeFilter = "";
            if (i > 0) { //fade the input in at its start time
                fadeFilter = "[inp" + i + "]format=yuva444p,fade=d=0.75:t=in:alpha=1," +
                        "setpts=PTS-STARTPTS+" + startTime + "/TB[finp" + i + "];";
            }
            // For an image narrower than the target, a copy scaled to the target width and cropped
            // to the target height is blurred as the background. The original is scaled to the
            // target height and centered on it, so the blurred fill shows at the sides.
            if (imageRatio < aspectRatio) { //image is taller in aspect
                filterList.add("[" + i + ":v]split[org"+i+"][cpy"+i+"];"
                        + "[cpy"+i+"]scale=w="+ viewWidth + ":h=-1,crop=h=" + viewHeight + ",gblur=sigma=20[bg"+i+"];"
                        + "[org"+i+"]scale=w=-1:h=" + viewHeight + "[org_sc"+i+"];"
                        + "[bg"+i+"][org_sc"+i+"]overlay=(main_w-overlay_w)*0.5:(main_h-overlay_h)*0.5[inp"+i+"];"
                        + fadeFilter);
            } else if (imageRatio > aspectRatio) { //image is wider in aspect
                // For a wider image the case is mirrored: the background is scaled to the target
                // height and cropped to the target width, and the original is scaled to the target
                // width, leaving blurred bands above and below.
                filterList.add("[" + i + ":v]split[org" + i + "][cpy" + i + "];"
                        + "[cpy" + i + "]scale=w=-1:h=" + viewHeight + ",crop=w=" + viewWidth + ",gblur=sigma=20[bg" + i + "];"
                        + "[org" + i + "]scale=w=" + viewWidth + ":h=-1[org_sc" + i + "];"
                        + "[bg" + i + "][org_sc" + i + "]overlay=" +
                        "(main_w-overlay_w)*0.5:(main_h-overlay_h)*0.5[inp" + i + "];"
                        + fadeFilter);
            } else { //image aspect ratio matches
                // An equal ratio needs only scaling to viewWidth, since the height follows from
                // the ratio.
                filterList.add("[" + i + ":v]scale=w="+viewWidth+":h=-1[inp"+i+"];" +
                        fadeFilter);
            }
            // Each later input is overlaid on the running result named by prevFilterName; for
            // three inputs the chain reads
            // [inp0][finp1]overlay[over1];[over1][finp2]overlay,format=yuv420p[v].
            if (i > 0) {
                startTime += 4;
                //filter overlay
                if (prevFilterName != null)
                    lavfiBuilder.append(prevFilterName);
                lavfiBuilder.append("[finp").append(i).append("]");
                lavfiBuilder.append("overlay");
                // With only one input this branch never runs, so [v] is defined in the else branch
                // below instead.
                if (i == inputPaths.length - 1) //last so don't give output chain a name
                    lavfiBuilder.append(",format=yuv420p[v]");
                else {
                    prevFilterName = "[over" + i + "]";
                    lavfiBuilder.append(prevFilterName).append(";");
                }
            } else {
                lavfiBuilder.append("[inp").append(i).append("]");
                if (inputPaths.length == 1) //single input so name its output chain here
                    lavfiBuilder.append("format=yuv420p[v]");
            }
        }
        //construct the arg[]
        int argsIndex = 0;
        // The five extra slots hold -lavfi, the filtergraph, -map, [v] and the output path; three
        // images give 18 + 5 = 23 entries.
        String[] argArray = new String[args.size() + 5];
        String arg = args.poll();
        while (arg != null) {
            argArray[argsIndex] = arg;
            arg = args.poll();
            argsIndex++;
        }
        argArray[argsIndex] = "-lavfi";
        argsIndex++;
        //now add filtergraph
        StringBuilder filter = new StringBuilder();
        String s = filterList.poll();
        while (s != null){
            filter.append(s);
            s = filterList.poll();
        }
        // The per-image filters, each ending in ';', come first and the overlay chain follows,
        // forming one filtergraph whose final label [v] is what -map selects.
        argArray[argsIndex] = filter.append(lavfiBuilder.toString()).toString();
        argsIndex++;
        argArray[argsIndex] = "-map";
        argsIndex++;
        argArray[argsIndex] = "[v]";
        argsIndex++;
        // outputFile comes from the "opFile" extra and is null when that extra is absent, so this
        // line needs it to be set.
        argArray[argsIndex] = outputFile.getAbsolutePath();
        return argArray;
    }

    private void showImage(ImageView imageView, Bitmap bitmap) {
        // The background is the BlurredCropper.cropAndBlur result at the view size, and the
        // unmodified bitmap is drawn on top of it.
        Bitmap bmp = BlurredCropper.cropAndBlur(this, bitmap, viewWidth, viewHeight, false);
        imageView.setBackground(new BitmapDrawable(getResources(), bmp));
        imageView.setImageBitmap(bitmap);
    }

    /*===================
     Service Connection
     ===================== */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            FFmpegService.FFmpegBinder binder = ((FFmpegService.FFmpegBinder) iBinder);
            // Registering the listener routes the start, completion and errors of renders started
            // in buttonClick to ffmpegCallback; state -13 shows the reminder dialog at once, and
            // otherwise readiness is read once.
            ffmpegService = binder.getService();
            ffmpegService.setListener(ffmpegCallback);
            if (ffmpegService.getState() == -13) {
                showReminderDialog();
            } else if (!ffmpegReady)
                ffmpegReady = ffmpegService.isReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    private FFmpegService.FFmpegListener ffmpegCallback = new FFmpegService.FFmpegListener() {
        @Override
        public void onComplete(boolean success, int operation, String message, String data) {
            dismissReminderDialog();
            // 59 is the operation code that buttonClick passes as "ffOp", so only that render's
            // success opens the next screen.
            if (success && operation == 59) {
                final Intent ffmpegSlideShowIntent = new Intent(FFmpegSlideShow.this, CamFFmpegActivity2.class);
                // Orientation, media type and ratio go on under the keys this activity read them
                // from, and the output file goes as a File under "fp".
                ffmpegSlideShowIntent.putExtra("o", portrait)
                        .putExtra("fp", outputFile)
                        .putExtra("type", mediaType)
                        .putExtra("ar", aspectRatio);
                // Request code 11 is matched in onActivityResult.
                FFmpegSlideShow.this.startActivityForResult(ffmpegSlideShowIntent, 11);

            } else {
                Toast.makeText(FFmpegSlideShow.this, R.string.generic_client_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onReady(boolean ffmpegReady) {
            FFmpegSlideShow.this.ffmpegReady = ffmpegReady;
        }

        @Override
        public void onStart() {
            showReminderDialog();
        }

        @Override
        public void onError(int reason) {
            Log.e("FSSLog", "ffmpegCallback ==> onError errorCode : " + reason);
            Toast.makeText(FFmpegSlideShow.this, R.string.generic_client_error, Toast.LENGTH_SHORT).show();
            dismissReminderDialog();
        }
    };


    /*===================
         Events && Result
     ===================== */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result that carries data is relayed; otherwise this activity stays
        // open.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            if (data != null) {
                final Intent result = new Intent();
                result.putExtra("result", data.getStringExtra("result"));
                FFmpegSlideShow.this.setResult(RESULT_OK, result);
                finish();
            }
        }
    }

    public void buttonClick(View view) {
        switch (view.getId()) {
            case R.id.cancel:
                this.finish();
                break;
            case R.id.done:
                //start ffmpeg service
                final Intent camFFmpegIntent = new Intent(this, FFmpegService.class);
                // The command is built when Done is pressed, from the current paths, ratio and
                // view size; the service reports back through the listener set on binding.
                camFFmpegIntent.putExtra("ffOp", 59);
                camFFmpegIntent.putExtra("ffCmd", buildFFmpegArgs());
                startService(camFFmpegIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initialize any necessary views/buttons etc
        final Intent intent = getIntent();
        portrait = intent.getBooleanExtra("o", false);
        inputPaths = intent.getStringArrayExtra("paths");
        mediaType = intent.getStringExtra("type");
        String temp = intent.getStringExtra("opFile");
        outputFile = (temp == null) ? null : new File(temp);
        aspectRatio = intent.getDoubleExtra("ar", 1.0);
        // This is the width of the whole display, taken from the system resources.
        final int windowWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        setContentView(R.layout.ffmpeg_slide_show);
        frontImage = ((ImageView) findViewById(R.id.img_1));
        backImage = ((ImageView) findViewById(R.id.img_2));
        if (portrait) {
            findViewById(R.id.mask).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mask).setVisibility(View.GONE);
        }

        // Ratios above 1 take the full width, and otherwise the width shrinks by the ratio; with a
        // width of 1080, ratio 1.5 gives 1080 x 720, and ratio 0.5625 gives 608 x 1081 after
        // rounding by +0.5.
        if (aspectRatio > 1.0)
            viewWidth = windowWidth;
        else
            viewWidth = (int) (((double) windowWidth * aspectRatio) + 0.5);

        viewHeight = (int) (((double) viewWidth / aspectRatio) + 0.5);
        rootLayout = findViewById(R.id.parent);
        // Only img_1 receives the width and ratio constraints here.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        constraintSet.constrainWidth(R.id.img_1, viewWidth);
        constraintSet.setDimensionRatio(R.id.img_1, aspectRatio + ":1");
        constraintSet.applyTo(rootLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final Intent bindFFmpegServiceIntent = new Intent(this, FFmpegService.class);
        bindService(bindFFmpegServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Binding is asynchronous, so the slideshow starts before the service has connected.
        startSlideshow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // unbindService pairs with the bindService call in onStart, so each start and stop
        // balances one binding.
        stopSlideshow();
        unbindService(serviceConnection);
    }
}
