/*
 * A CropSupportingVideoView that keeps a File; when the file is set and exists, its absolute path
 * is loaded as the video, while a null or missing file is stored without touching playback.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.util.AttributeSet;

import java.io.File;

public class GifVideoView extends CropSupportingVideoView {

    private File file;

    public GifVideoView(Context context) {
        super(context);
    }

    public GifVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
        if (file != null && file.exists()) {
            setVideoPath(file.getAbsolutePath());
        }
    }
}
