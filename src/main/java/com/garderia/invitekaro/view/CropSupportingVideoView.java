package com.garderia.invitekaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView that card previews and the video editor play into. Written from its callers:
 * so far GifVideoView, which uses these two constructors and the plain VideoView members.
 */
public class CropSupportingVideoView extends VideoView {

    public CropSupportingVideoView(Context context) {
        super(context);
    }

    public CropSupportingVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
