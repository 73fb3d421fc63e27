/*
 * Assembles ffmpeg argument lists that layer images, frame sequences and videos into one video
 * with mixed audio. Each add call appends inputs and filter chains; overlays stack on the newest
 * composite label, so a non-overlay image or frame sequence must come first as the base. Videos
 * also queue two earlier runs: getPaddingArgs gives one command writing an _apad copy of each
 * video with audio padded to its length, and getConcatCommands gives concat commands joining those
 * copies into _con files. Both must finish before the buildFFmpegCommand result runs, as it reads
 * their files; the two build methods drain their queues.
 */
package com.garderia.invitekaro;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class FFmpegCommandBuilder {

    /**
     * Index of the next main-command input; every [N:v] or [N:a] reference is built from it, so it
     * must advance once for each -i added to inputArgs.
     */
    private int inputCount = 0;
    public static String logTag = "CmdBLog";

    private LinkedList<String> inputArgs = new LinkedList<>();
    private LinkedList<String> filterChains = new LinkedList<>();
    private LinkedList<String> postFilters = new LinkedList<>();
    /**
     * Newest overlay output, which the next overlay draws onto; firstStreamLabel is the fallback
     * before any overlay exists.
     */
    private String lastOverlayLabel;
    private String firstStreamLabel;
    /**
     * Parallel queues: the label at position i is mixed at the volume percentage at position i.
     */
    private LinkedList<String> audioLabels = new LinkedList<>();
    private LinkedList<Integer> audioVolumes = new LinkedList<>();
    private int overlayCount = 0;
    private int maskedCount = 0;

    // Audio padding support
    private LinkedList<String> padInputArgs = new LinkedList<>();
    private LinkedList<String> padFilters = new LinkedList<>();
    private LinkedList<String> mapArgs = new LinkedList<>();
    private LinkedList<String[]> concatCommands = new LinkedList<>();
    /**
     * Input index within the padding command, counted apart from inputCount because that command
     * has its own input list.
     */
    private int audioInputCount = 0;
    private boolean silenceAdded = false;
    /**
     * Input index of the single silence source, created for the first video without audio and
     * shared by later ones.
     */
    private int silenceInputIndex = 0;
    private int concatCount = 0;

    public void addImageInput(String imagePath, int rotation, int imgWidth, int imgHeight,
                              boolean isOverlay, int offsetX, int offsetY, boolean hasInputAudio) throws Exception {
        // Scales and rotates the image; when overlaid, it is placed on top of the previous stream

        if(imagePath == null) return;

        Log.e(logTag+"_*","addInputImage ==> imgPath : "+imagePath+" scaleWidth : "+imgWidth+" scaleHeight : "+imgHeight
                +" overlay : "+isOverlay+" x : "+offsetX+" y : "+offsetY);

        // Without -loop 1 a still image gives one frame; with it the image repeats until an
        // overlay with shortest=1 ends it. When hasInputAudio is true the option is left out.
        if(!hasInputAudio){
            inputArgs.add("-loop"); inputArgs.add("1");
        }

        inputArgs.add("-i"); inputArgs.add(imagePath);

        String inputLabel = "[si_" + inputCount + "]";

        // The rotate filter below grows the frame to the rotated bounding box, so the offsets are
        // moved to keep its centre where the unrotated image would have been.
        if(rotation !=0) {
            offsetX = alignRotatedX(offsetX, imgWidth, imgHeight, rotation);
            offsetY = alignRotatedY(offsetY, imgWidth, imgHeight, rotation);
        }

        // rotw and roth size the output to the whole rotated image, and c=none leaves the
        // uncovered corners transparent.
        if(!isOverlay)
            filterChains.add("[" + inputCount + ":v]scale=w=" + imgWidth + ":h=" + imgHeight + ",rotate=a="+rotation+"*PI/180" +
                    ":ow='rotw("+rotation+"*PI/180)':oh='roth("+rotation+"*PI/180)':c=none,fifo"+ inputLabel);
        else {
            String prevLabel = (lastOverlayLabel != null) ? lastOverlayLabel : firstStreamLabel;
            if (prevLabel == null) throw new Exception("no base present for overlay");

            String overLabel = "[over_" + overlayCount + "]";
            overlayCount++;

            // shortest=1 ends this composite when either side ends, so a looped image does not
            // stretch the video.
            filterChains.add("[" + inputCount + ":v]scale=w=" + imgWidth + ":h=" + imgHeight+",rotate=a="+rotation+"*PI/180" +
                    ":ow='rotw("+rotation+"*PI/180)':oh='roth("+rotation+"*PI/180)':c=none,fifo"+ inputLabel + ";" +
                    prevLabel + inputLabel+ "overlay=x="+offsetX+":y="+offsetY+":shortest=1,fifo" + overLabel);

            lastOverlayLabel = overLabel;
            inputLabel = overLabel;
        }

        // Only the first stream added becomes the base for the first overlay.
        if(firstStreamLabel == null)
            firstStreamLabel = inputLabel;

        inputCount++;
    }

    public void addAnimationInput(String animPath, int startFrame, int inputFrameCount
            , int frameLoopCount, int outFPS, int offsetX, int offsetY, int rotation
            , int scaledWidth, int scaledHeight, boolean isOverlay) throws Exception {

        // Loops the frames of the input and rotates them by the given angle;
        // when overlaid, the result is scaled and placed on top of the previous stream

        Log.e(logTag+"_*","addInputAnimation ==> animPath : "+animPath+" start : "+startFrame
                +" size : "+inputFrameCount+" loop : "+frameLoopCount+" fps : "+outFPS );
        String lastLabel = "[lip" + inputCount + "]";

        inputArgs.add("-framerate"); inputArgs.add(outFPS+"");
        inputArgs.add("-i"); inputArgs.add(animPath);

        if(rotation !=0) {
            offsetX = alignRotatedX(offsetX, scaledWidth, scaledHeight, rotation);
            offsetY = alignRotatedY(offsetY, scaledWidth, scaledHeight, rotation);
        }

        if(!isOverlay){
            // The loop filter repeats frameLoopCount times the inputFrameCount frames from
            // startFrame, then rotates; this path applies no scaling.
            filterChains.add("[" + inputCount + ":v]loop=loop="+frameLoopCount
                    +":size="+inputFrameCount+":start="+startFrame+",rotate=a="+rotation+"*PI/180" +
                    ":ow='rotw("+rotation+"*PI/180)':oh='roth("+rotation+"*PI/180)':c=none,fifo"+ lastLabel);
        }else {
            String inputLabel = "[si_" + inputCount + "]";
            String prevLabel = (lastOverlayLabel != null) ? lastOverlayLabel : firstStreamLabel;

            if (prevLabel == null) throw new Exception("no base present for overlay");

            String overLabel = "[over_" + overlayCount + "]";
            overlayCount++;

            // Three chains: loop into [lipN], scale and rotate into [si_N], then overlay onto the
            // previous composite into [over_K]. Example with inputCount 2 and overlayCount 1:
            // [2:v]loop…[lip2];[lip2]scale…[si_2];[over_0][si_2]overlay…[over_1].
            filterChains.add("[" + inputCount + ":v]loop=loop="+frameLoopCount
                    +":size="+inputFrameCount+":start="+startFrame+",fifo"+ lastLabel + ";"+
                    lastLabel + "scale=w="+scaledWidth+":h="+scaledHeight
                    +",rotate=a="+rotation+"*PI/180" +":ow='rotw("+rotation+"*PI/180)':oh='roth("+rotation+"*PI/180)':c=none,fifo"+ inputLabel + ";" +
                    prevLabel + inputLabel+ "overlay=x="+offsetX+":y="+offsetY+":shortest=1,fifo" + overLabel);

            lastOverlayLabel = overLabel;
            lastLabel = overLabel;
        }
        inputCount++;
        if(firstStreamLabel == null)
            firstStreamLabel = lastLabel;
    }

    /**
     * Returns the left edge for the rotated frame, which is |w cos a| + |h sin a| wide, moved by
     * half the change in width so both frames share a centre. Only the spread of the corner x
     * values matters, so either branch yields x + (width - spread) / 2. Example: width 100, height
     * 50, angle 90, x 10: corners at centre ±25, spread 50, result 10 + 25 = 35.
     */
    private int alignRotatedX(int x, int width, int height, int angle){
        double centerX = x + (width * 0.5);
        double angleInRadians = angle * Math.PI / 180;

        // offset of each corner x relative to the center
        double offsetPt1x = + (height * Math.sin(angleInRadians) * 0.5) - (width * Math.cos(angleInRadians) * 0.5);
        double offsetPt2x = + (height * Math.sin(angleInRadians) * 0.5) + (width * Math.cos(angleInRadians) * 0.5);
        double offsetPt3x = - (height * Math.sin(angleInRadians) * 0.5) - (width * Math.cos(angleInRadians) * 0.5);
        double offsetPt4x = - (height * Math.sin(angleInRadians) * 0.5) + (width * Math.cos(angleInRadians) * 0.5);

        // get corners coordinates
        double[] offsetPtPosX = {centerX + offsetPt1x, centerX + offsetPt2x, centerX + offsetPt3x, centerX + offsetPt4x};

        // search for min and max
        double minX = offsetPtPosX[0];
        double maxX = offsetPtPosX[0];

        for (int i = 0; i < 4; i++){

            if (offsetPtPosX[i] > maxX){
                maxX = offsetPtPosX[i];
            }

            if (offsetPtPosX[i] < minX){
                minX = offsetPtPosX[i];
            }
        }

        // calculate center coordinate of the rotated picture
        if (maxX - minX > width){
            centerX = x - ((maxX - minX - width)* 0.5);
        }else{
            centerX = x + ((width - (maxX - minX)) * 0.5);
        }

        return (int)Math.round(centerX);
    }

    /**
     * Vertical counterpart of alignRotatedX: the rotated frame is |w sin a| + |h cos a| tall and
     * the top edge moves by half the change. Example: width 100, height 50, angle 90, y 10: spread
     * 100 exceeds 50, so the result is 10 - 25 = -15.
     */
    private int alignRotatedY(int y, int width, int height, int angle){
        double centerY = y + (height * 0.5);
        double angleInRadians = angle * Math.PI / 180;

        // offset of each corner  relative to the center
        double offsetPt1y = + (width * Math.sin(angleInRadians) * 0.5) + (height * Math.cos(angleInRadians) * 0.5);
        double offsetPt2y = - (width * Math.sin(angleInRadians) * 0.5) + (height * Math.cos(angleInRadians) * 0.5);
        double offsetPt3y = + (width * Math.sin(angleInRadians) * 0.5) - (height * Math.cos(angleInRadians) * 0.5);
        double offsetPt4y = - (width * Math.sin(angleInRadians) * 0.5) - (height * Math.cos(angleInRadians) * 0.5);

        // get corner coordinates
        double[] offsetPtPosY = {centerY + offsetPt1y, centerY + offsetPt2y, centerY + offsetPt3y, centerY + offsetPt4y};

        // search for min and max
        double minY = offsetPtPosY[0];
        double maxY = offsetPtPosY[0];

        for (int i = 0; i < 4; i++){

            if (offsetPtPosY[i] > maxY){
                maxY = offsetPtPosY[i];
            }

            if (offsetPtPosY[i] < minY){
                minY = offsetPtPosY[i];
            }
        }
        // calculate center coordinate of the rotated picture
        if (maxY - minY > height){
            centerY = y - ((maxY - minY - height)* 0.5);
        }else{
            centerY = y + ((height - (maxY - minY)) * 0.5);
        }

        return (int)Math.round(centerY);
    }

    public void addVideoInput(String videoPath, String maskPath, int scaledWidth, int scaledHeight,
                              int offsetX, int offsetY, int loopCount, int relativeVolume,
                              boolean shortest, boolean hasInputAudio) throws Exception {

        Log.e(logTag+"_*","scaleWidth : "+scaledWidth+" scaleHeight : "+scaledHeight+
                " x : "+offsetX+" y : "+offsetY+" loopCount : "+loopCount+" volume : "+relativeVolume
                +" shortest : "+shortest+" hasAudio : "+hasInputAudio);
        Log.e(logTag+"_*"," vidPath :"+videoPath);
        Log.e(logTag+"_*"," maskPath :"+maskPath);

        // Path of the audio-padded copy of the video
        File videoFile = new File(videoPath);
        String fileName = videoFile.getName();
        String fileExt = AppUtils.getFileExtension(fileName, null);
        // Strips only the last extension, so clip.v1.mp4 gives the stem clip.v1 for the _apad and
        // _con files.
        String fileNameWithoutExt = fileName.replaceFirst("[.][^.]+$", "");
        File parentDir = videoFile.getParentFile();
        File appdedFile = new File(parentDir, fileNameWithoutExt + "_apad." + fileExt);
        if (appdedFile.exists()) {
            appdedFile.delete();
        }
        String processedVideoPath = appdedFile.getAbsolutePath();

        // padding of the audio track of the video
        padInputArgs.add("-i"); padInputArgs.add(videoPath);

        // Fixed before the silence source can take the next slot. Example: a first video without
        // audio is input 0, silence becomes input 1 (maps 1:a and 0:v) and the counter ends at 2;
        // a second silent video is input 2 and reuses 1:a.
        int currentAudioIndex = audioInputCount;
        if (hasInputAudio) {
            // Real audio: apply apad filter with infinite silence
            String padLabel = "[pad" + audioInputCount + "]";
            // apad appends silence without end, so the audio is at least as long as the video.
            padFilters.add("[" + audioInputCount + ":a]apad" + padLabel);
            mapArgs.add("-map"); mapArgs.add(padLabel);
        } else {
            // No audio: reuse shared silence input or create one
            if (!silenceAdded) {
                // The silence source takes the slot after this video; anullsrc yields endless 44.1
                // kHz stereo silence, so each padded copy has an audio stream.
                audioInputCount++;
                padInputArgs.add("-f"); padInputArgs.add("lavfi");
                padInputArgs.add("-i"); padInputArgs.add("anullsrc=r=44100:cl=stereo");
                mapArgs.add("-map"); mapArgs.add(audioInputCount + ":a");
                silenceAdded = true;
                silenceInputIndex = audioInputCount;
            } else {
                // Reuse existing silence input
                mapArgs.add("-map"); mapArgs.add(silenceInputIndex + ":a");
            }
        }
        mapArgs.add("-map"); mapArgs.add(currentAudioIndex + ":v");
        // Each video gets its own output in the padding command; -shortest cuts the endless audio
        // where the video stream ends.
        mapArgs.add("-shortest"); mapArgs.add(appdedFile.getAbsolutePath());
        audioInputCount++;

        // Mask handling
        String maskOutLabel = null;
        // The mask is a looped still image whose alpha channel, taken by alphaextract, later
        // becomes the alpha of the scaled video; it uses its own input index, so the video comes
        // next.
        if (maskPath != null) {
            inputArgs.add("-loop"); inputArgs.add("1");
            inputArgs.add("-i"); inputArgs.add(maskPath);
            maskOutLabel = "[mask_" + inputCount + "]";
            filterChains.add("[" + inputCount + ":v]alphaextract,fifo" + maskOutLabel);
            inputCount++;
        }

        // Overlay chain setup
        String prevLabel = (lastOverlayLabel != null) ? lastOverlayLabel : firstStreamLabel;
        if (prevLabel == null) throw new Exception("no base present for overlay");

        String overLabel = "[over_" + overlayCount + "]";
        overlayCount++;

        String inputLabel = "[si_" + inputCount + "]";  // Define it once and reuse

        inputArgs.add("-i");
        // For more than one loop, a list naming the padded copy loopCount times is written, and
        // the main command reads the joined _con file instead. Example: loopCount 3 writes three
        // file lines to con_0.txt for the first such video. If the list cannot be opened the
        // padded copy is used unlooped; other write errors propagate.
        if (loopCount > 1) {
            File videoConFileOp = new File(parentDir, fileNameWithoutExt + "_con." + fileExt);
            // concatCount numbers the lists so looped videos do not overwrite each other's list.
            File textFile = new File(parentDir, "con_"+concatCount+".txt");
            if (textFile.exists()) textFile.delete();

            boolean isSafe = false;
            OutputStream out = null;

            try {
                out = new BufferedOutputStream(new FileOutputStream(textFile));
                for (int i = 0; i < loopCount; i++) {
                    out.write(("file '" + processedVideoPath + "'\n").getBytes());
                    out.flush();
                }
                isSafe = true;
            } catch (FileNotFoundException e) {
            } finally {
                if (out != null) { try { out.close(); } catch (IOException e) {} }
            }

            if (isSafe) {
                inputArgs.add(videoConFileOp.getAbsolutePath());

                // Delete existing concat output
                if (videoConFileOp.exists()) videoConFileOp.delete();

                // Store concat command
                String[] concatCmd = {
                        "-f", "concat",
                        "-safe", "0",
                        "-i", textFile.getAbsolutePath(),
                        "-c", "copy",
                        videoConFileOp.getAbsolutePath()
                };
                // -safe 0 allows absolute paths in the list and -c copy joins without re-encoding;
                // the command is only queued and must run after the padding command.
                concatCommands.add(concatCmd);
                concatCount++;
            }else {
                inputArgs.add(processedVideoPath);
            }
        }else {
            inputArgs.add(processedVideoPath);
        }

        // Without a mask: scale into [si_N], then overlay; with shortest false this video does not
        // end the composite.
        if (maskOutLabel == null) {
            filterChains.add("[" + inputCount + ":v]scale=w=" + scaledWidth
                    + ":h=" + scaledHeight + ",fifo" + inputLabel + ";" + prevLabel
                    + inputLabel + "overlay=x=" + offsetX + ":y=" + offsetY
                    + (shortest ? ":shortest=1,fifo" : ",fifo") + overLabel);
            lastOverlayLabel = overLabel;
        } else {
            // With a mask: scale, merge the mask in as alpha into [masked_mov_M], then overlay the
            // merged stream.
            String maskedLabel = "[masked_mov_" + maskedCount + "]";
            // The looped mask never ends: alphamerge must end with the video (ffmpeg >= 4.4 needs shortest=1).
            filterChains.add("[" + inputCount + ":v]scale=w=" + scaledWidth + ":h=" + scaledHeight + ",fifo" + inputLabel
                    + ";" + inputLabel + maskOutLabel + "alphamerge=shortest=1,fifo" + maskedLabel + ";" + prevLabel
                    + maskedLabel + "overlay=x=" + offsetX + ":y=" + offsetY
                    + (shortest ? ":shortest=1,fifo" : ",fifo") + overLabel);
            lastOverlayLabel = overLabel;
        }

        // The padded input always carries audio, so [N:a] exists even for a source video without
        // sound.
        if(relativeVolume > 0){
            audioLabels.add("["+inputCount+":a]");
            audioVolumes.add(relativeVolume);
        }

        inputCount++;
        // Counted for every video, masked or not, which keeps masked_mov_ labels unique.
        maskedCount++;
        if(firstStreamLabel == null)
            firstStreamLabel = overLabel;
    }

    /**
     * Trims a background track to startMillis..endMillis, e.g. 1500 and 9000 give atrim=1.5:9.0;
     * asetpts restarts its timestamps at zero so it plays from the start of the output. Its chain
     * follows all video chains.
     */
    public void addAudioClip(String audioClipPath, int startMillis, int endMillis, int relativeBGVol) {

        inputArgs.add("-i"); inputArgs.add(audioClipPath);
        postFilters.add("[" + inputCount + ":a]atrim=" + (startMillis / 1000f) + ":" + (endMillis / 1000f) +
                "[atrim],[atrim]asetpts=PTS-STARTPTS,afifo[bga]");
        audioLabels.add("[bga]");
        audioVolumes.add(relativeBGVol);
        inputCount++;

    }

    /**
     * Joins the queued inputs and chains into one argument array ending in outputPath;
     * cardDuration is in milliseconds and places the audio fade-out.
     */
    public String[] buildFFmpegCommand(String outputPath, int cardDuration) {

        Log.e("FCBLog","buildFFmpegCmd ==> cardDuration : "+cardDuration);
        String audLabel = null;
        float cardDurationSec = cardDuration / 1000f;
        // Counted before polling empties the queue; this local hides the field of the same name.
        int audioInputCount = audioLabels.size();
        if(audioInputCount > 0){

            StringBuilder weights = new StringBuilder();
            StringBuilder audioComp = new StringBuilder();
            boolean first = true;

            String audLab = audioLabels.poll();
            Integer volLevel = audioVolumes.poll();
            while (audLab != null && volLevel != null){

                audioComp.append(audLab);
                // Weights are volume percentages over 100: volumes 100 and 40 give '1.0 0.4'.
                weights.append(first? "":" ").append(volLevel/100f);

                audLab = audioLabels.poll();
                volLevel = audioVolumes.poll();
                first = false;
            }
            audLabel = "[aud_op]";
            // The fade covers the last two seconds: a cardDuration of 10000 gives st=8.0:d=2.
            float aoStartSec= cardDurationSec-2;
            audioComp.append("amix=inputs="+audioInputCount+":weights='"+weights.toString()+"'," +
                    "afade=t=out:st="+aoStartSec+":d=2"+",afifo");

            postFilters.add(audioComp.toString());
        }


        ArrayList<String> command = new ArrayList<String>();

        String inputArg = inputArgs.poll();
        while(inputArg != null){
            command.add(inputArg);
            inputArg = inputArgs.poll();
        }

        // -lavfi is ffmpeg's short form of -filter_complex; video chains come first, then audio
        // chains, joined by semicolons.
        command.add("-lavfi");

        boolean first = true;
        StringBuilder filters = new StringBuilder();
        String filterChain = filterChains.poll();
        while (filterChain != null){
            if(first) {
                filters.append(filterChain);
                first = false;
            }else {
                filters.append(";").append(filterChain);
            }
            filterChain = filterChains.poll();
        }

        String postFilter = postFilters.poll();
        while (postFilter != null){
            if(first){
                filters.append(postFilter);
                first = false;
            }else {
                filters.append(";").append(postFilter);
            }
            postFilter = postFilters.poll();
        }

        String videoOutLabel = (lastOverlayLabel != null) ? lastOverlayLabel : firstStreamLabel;
        if(audLabel!=null){
            // The amix chain ends the string, so appending [aud_op] names its output; both results
            // are then mapped explicitly.
            filters.append(audLabel);
            command.add(filters.toString());
            command.add("-map");
            command.add(videoOutLabel);
            command.add("-map");
            command.add(audLabel);
        }else {
            // Without audio the final label is cut off, leaving the last pad unlabelled so ffmpeg
            // sends it to the output itself: …fifo[over_2] becomes …fifo.
            int lastIndex = filters.lastIndexOf(videoOutLabel);
            command.add(filters.substring(0,lastIndex));
        }

        command.add(outputPath);

        String[] commandArr = new String[command.size()];
        commandArr = command.toArray(commandArr);

        return commandArr;
    }

    public LinkedList<String[]> getConcatCommands() {
        return concatCommands;
    }

    /**
     * Returns null when no video was added. -lavfi appears only when some video has real audio;
     * silent videos map the anullsrc input directly.
     */
    public String[] getPaddingArgs() {
        ArrayList<String> parts = new ArrayList<>();

        String arg = padInputArgs.poll();
        while (arg != null) {
            parts.add(arg);
            arg = padInputArgs.poll();
        }

        StringBuilder filterComplex = new StringBuilder();
        boolean first = true;
        String filter = padFilters.poll();
        while (filter != null) {
            if (first) {
                filterComplex.append(filter);
                first = false;
            } else {
                filterComplex.append(";").append(filter);
            }
            filter = padFilters.poll();
        }

        if (filterComplex.length() > 0) {
            if (!parts.isEmpty()) {
                parts.add("-lavfi");
            }
            parts.add(filterComplex.toString());
        }

        String mapArg = mapArgs.poll();
        while (mapArg != null) {
            parts.add(mapArg);
            mapArg = mapArgs.poll();
        }

        int size = parts.size();
        if (size > 0) {
            String[] command = new String[size];
            return parts.toArray(command);
        }
        return null;
    }


}
