package com.garderia.invitekaro.view;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.VideoView;

/**
 * Video view that fills its parent frame the way centre-crop does: the video keeps its own aspect
 * ratio and is scaled until it covers a frame of the parent's aspect ratio, so the part that
 * overflows is cut off by the frame. In crop mode with touch enabled, the video can be dragged
 * inside the frame to choose which part stays visible; the view's x/y offset divided by
 * {@link #getResizeFactor()} is then the crop origin in video pixels.
 */
public class CropSupportingVideoView extends VideoView {
    private MediaPlayer mediaPlayer;
    private boolean cropMode = false;
    private boolean enableTouch = false;
    /** Width / height of the frame the video must cover; 0 until set, then the view's own width is used. */
    private float parentAspectRatio = 0f;
    private Rect parentRect;
    private int videoWidth, videoHeight;
    /** View pixels per video pixel; 1 until the video size is known. */
    private float resizeFactor = 1f;
    /** Frame size measured last, used when no parent rect was given. */
    private int measuredFrameWidth, measuredFrameHeight;
    private float downRawX, downRawY, downX, downY;
    private boolean dragging;

    public CropSupportingVideoView(Context context) {
        super(context);
    }

    public CropSupportingVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropSupportingVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Hands over the prepared player: its video size decides the scale, and {@link #setVolume(int)}
     * acts on it.
     */
    public void setMediaPlayer(MediaPlayer player) {
        mediaPlayer = player;
        // The size is taken only when the player reports one. Otherwise the last known size stays,
        // and with none onMeasure falls back to VideoView's own sizing.
        if (player != null && player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
            videoWidth = player.getVideoWidth();
            videoHeight = player.getVideoHeight();
        }
        requestLayout();
    }

    public void setCropMode(boolean cropMode) {
        this.cropMode = cropMode;
    }

    public void setEnableTouch(boolean enableTouch) {
        this.enableTouch = enableTouch;
    }

    public void setParentAspectRatio(float parentAspectRatio) {
        this.parentAspectRatio = parentAspectRatio;
        requestLayout();
    }

    public float getParentAspectRatio() {
        return parentAspectRatio;
    }

    /** Bounds of the frame in its parent's coordinates; a drag keeps the frame covered. */
    public void setParentRect(Rect parentRect) {
        this.parentRect = parentRect;
    }

    public float getResizeFactor() {
        return resizeFactor;
    }

    /** Width / height of the video, or 0 while its size is not known. */
    public float getVideoAR() {
        return videoHeight == 0 ? 0f : (float) videoWidth / videoHeight;
    }

    /**
     * vol is 0 to 100 on the same logarithmic curve as VideoPlaybackHandler: 100 is full volume,
     * 0 is silent.
     */
    public void setVolume(int vol) {
        if (mediaPlayer == null) return;
        // Examples: vol 100 gives i = 0 and full volume 1.0. vol 90 gives 1 - ln 10 / ln 100 =
        // 0.5. vol 99 also gives 1.0, since ln 1 = 0. vol 0 gives 0.
        int i = 100 - vol;
        float volume = (float) (1 - (i > 0 ? Math.log(i) : 0) / Math.log(100));
        try {
            mediaPlayer.setVolume(volume, volume);
        } catch (IllegalStateException e) {
            // The player was released by stopPlayback; nothing to set.
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        mediaPlayer = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int frameWidth = MeasureSpec.getSize(widthMeasureSpec);
        // With a ratio set, the frame height follows from the width: 1080 at ratio 0.5625 gives
        // 1920.
        int frameHeight = parentAspectRatio > 0 ? (int) (frameWidth / parentAspectRatio + .5f)
                : MeasureSpec.getSize(heightMeasureSpec);
        // Kept for frameWidth() and frameHeight() when no parent rect is set.
        measuredFrameWidth = frameWidth;
        measuredFrameHeight = frameHeight;
        // Until both sizes are known the view measures as a plain VideoView, and resizeFactor
        // keeps its last value.
        if (videoWidth <= 0 || videoHeight <= 0 || frameWidth <= 0 || frameHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Scaled to cover the frame. Example: a 640x360 video in a 1080x1080 frame scales by
        // 1080/360 = 3 to 1920x1080, so 840 px of width overflow.
        resizeFactor = Math.max((float) frameWidth / videoWidth, (float) frameHeight / videoHeight);
        // One axis matches the frame exactly and the other overflows it. Rounding is to the
        // nearest pixel.
        setMeasuredDimension((int) (videoWidth * resizeFactor + .5f), (int) (videoHeight * resizeFactor + .5f));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only when the bounds change. A layout pass with the same bounds keeps the position the
        // user dragged to.
        if (changed) {
            // Centred in the frame to begin with; the overflow is split evenly on both sides.
            setTranslationX((frameWidth() - getWidth()) / 2f);
            setTranslationY((frameHeight() - getHeight()) / 2f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!(cropMode && enableTouch)) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the view itself moves under the finger,
                // which would shift view-local coordinates.
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                downX = getTranslationX();
                downY = getTranslationY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downRawX, dy = ev.getRawY() - downRawY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Moves inside the touch slop are swallowed, so a small wobble still ends as a
                // tap.
                if (!dragging && Math.abs(dx) < slop && Math.abs(dy) < slop) return true;
                dragging = true;
                // The video may move only as far as it still covers the frame: between
                // frame - size and 0 on each axis.
                setTranslationX(clamp(downX + dx, frameWidth() - getWidth()));
                setTranslationY(clamp(downY + dy, frameHeight() - getHeight()));
                return true;
            case MotionEvent.ACTION_UP:
                // A touch that never passed the slop counts as a click.
                if (!dragging) performClick();
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private float clamp(float value, float min) {
        // A video smaller than the frame on this axis (min > 0) is pinned at 0. Example: a 1920 px
        // video in a 1080 px frame may move between -840 and 0.
        if (min > 0) min = 0;
        return Math.max(min, Math.min(0, value));
    }

    private int frameWidth() {
        // A given parent rect wins over the measured frame. An empty rect falls back to the
        // measured size.
        return parentRect != null && parentRect.width() > 0 ? parentRect.width() : measuredFrameWidth;
    }

    private int frameHeight() {
        return parentRect != null && parentRect.height() > 0 ? parentRect.height() : measuredFrameHeight;
    }
}
