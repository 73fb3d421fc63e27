/*
 * A two-handle trim slider over a strip of thumbnails that picks a start and end time in a video
 * or audio clip, kept between a minimum and maximum length. onSizeChanged places the handles at
 * the padded edges. On a width change it calls loadFrames, which reads the media length and
 * thumbnails in a TaskExecutor task and passes them to setFrames. setFrames turns the length
 * limits into pixel limits, opens the selection to the maximum length and redraws. onTouchEvent
 * then moves handles in pixels, keeps the gap within those limits, updates shades and label, and
 * reports times to the listener. getStartTime and getEndTime convert handle pixels back to
 * milliseconds through mDurationMs and mPixelRangeMax.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.garderia.invitekaro.KeyedHandler;
import com.garderia.invitekaro.StyleableIds;
import com.garderia.invitekaro.TaskExecutor;

import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Has only the (Context, AttributeSet) constructor, so it is inflated from layout XML or built
 * with an attribute set.
 */
public class VideoClipperView extends View {
  private static final int SCALE_RANGE_MAX = 1000;

  /**
   * Receives start and end in milliseconds, as returned by getStartTime and getEndTime, after each
   * accepted handle move and when a touch ends.
   */
  public interface OnSliderPositionChangeListener {
    void onPositionChanged(long start, long end);
  }

  /**
   * Fed every touch event through mScaleDetector, but onScale returns false and changes no state,
   * so pinch gestures have no effect on the timeline.
   */
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
      return super.onScaleBegin(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      super.onScaleEnd(detector);
    }
  }

  private static final String VIDEO_CLIPPER_LOG_TAG = "VCVLog";
  private static final String VIDEO_CLIPPER_BUG_ANALYZER = "VBug";
  private static final String SLIDE_LOG_ANALYZER = "SlidePos";

  /**
   * When true, loadFrames skips the video size and thumbnails and passes null to setFrames, so
   * only handles, ticks and label are drawn.
   */
  private boolean isAudio = false;

  private ScaleGestureDetector mScaleDetector;

  /**
   * Insets that shrink each handle rect to the narrow grip bar drawn inside it; computed in
   * onSizeChanged.
   */
  private int mHandleInsetX, mHandleInsetY;

  /**
   * Tick-scale width: gap between the handles at layout plus one pixel; distinct from
   * mTimelineWidth below.
   */
  private int mTimeLineWidth;
  private int mTimeScaleSpacing;
  private int mTickOffset;
  /**
   * Padded width minus both handles; loadFrames uses it to count thumbnails, and setVideoUri
   * treats a positive value as "already laid out".
   */
  private int mTimelineWidth;
  private int mTickCount, mTickMajorInterval, mTickDiameter, mTickMargin;
  private boolean mShowTicks;
  private boolean mShowLabel;
  private int mLabelTextSize;
  private int mLabelOffset;
  private int mLabelColor;

  /**
   * Stroked behind the thumbnails from the left handle's left edge to the right handle's right
   * edge; set in onSizeChanged and not moved by dragging.
   */
  private Rect mSelectedRange;
  /**
   * The selection is the pixel gap between mLeftHandle.right and mRightHandle.left.
   */
  private Rect mLeftHandle, mRightHandle;
  private Rect mLeftSelected, mRightSelected;
  /**
   * Translucent shades from the padded edges up to each handle, drawn over thumbnails outside the
   * selection.
   */
  private Rect mLeftDim, mRightDim;

  private boolean mTouchEnabled = true;
  private boolean mDragging = false;

  /**
   * -1 when no handle is dragged, 0 for the left handle, 1 for the right, chosen on ACTION_DOWN.
   */
  private int mActiveHandle = -1;
  /**
   * Media length in ms; the time conversions map the whole pixel range onto this span.
   */
  private long mDurationMs;
  private long mTotalDuration;
  private int mHandleWidth;
  private int mMinPreviewHeight;
  private int mFrameSpacing;
  private Paint mSliderPaint;
  private Paint mSelectionPaint;
  private Paint mStrokePaint;
  private Paint mDimPaint;
  private Paint mBlackPaint;
  private Paint mTickPaint;
  private Paint mTextPaint;

  private RectF mTickRect;

  private Uri mVideoUri;
  /**
   * Drawn left to right in onDraw; null until setFrames runs, and it stays null for audio.
   */
  private Bitmap[] mFrames;

  private Bitmap mPlaceholderBitmap;
  private float mFrameRatio;

  /**
   * X of the last accepted move; each ACTION_MOVE drags by the difference from it, so it only
   * advances when a handle moves or none is active.
   */
  private float mTouchDownX;
  private int mActivePointerId = -1;

  /**
   * The right handle's outer limit: view width minus right padding.
   */
  private int mRightEdge;
  private int mLeftPadding;
  // Scale range which we show to user, between 0 and this value
  private int mScaleRangeMax = SCALE_RANGE_MAX;

  // Same range in pixels
  private int mPixelRangeMax;
  // Offset (in ms) of the start of the visible range
  private long mStartOffset;

  /**
   * Shortest selection in seconds; lowered to the media length in loadFrames if the media is
   * shorter.
   */
  private float mMinDuration;

  /**
   * Longest selection in seconds; lowered to the media length in loadFrames if the media is
   * shorter.
   */
  private float mMaxDuration;
  // Min/max selection length in pixels
  private int mMinPixels;
  private int mMaxPixels;

  private OnSliderPositionChangeListener mSliderListener;

  /**
   * Text such as "15.00 s"; drawn only once updateLabel has created mLabelBounds.
   */
  private String mTimeLabel;
  private Rect mLabelBounds;

  /**
   * Styled attributes are read by position in StyleableIds.VideoClipperView, each with a fallback.
   * initPaints must run after them because stroke width, text size and text colour come from those
   * reads.
   */
  public VideoClipperView(Context context, AttributeSet attrs) {
    super(context, attrs);
    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

    TypedArray a = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.VideoClipperView, 0, 0);

    // Defaults are converted to pixels and rounded by adding 0.5 before truncation: 12dp at
    // density 2.625 is 31.5, giving 32 px.
    final int defaultHandleWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics) + 0.5f);
    final int defaultHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, displayMetrics) + 0.5f);
    final int defaultTickDiameter = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics) + 0.5f);
    final int defaultTickMargin = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) + 0.5f);
    final int defaultLabelSize = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, displayMetrics) + 0.5f);
    final int defaultLabelOffset = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics) + 0.5f);

    try {
      mMinPreviewHeight = a.getDimensionPixelSize(6, defaultHeight);
      mFrameSpacing = a.getDimensionPixelSize(8, 0);
      mHandleWidth = a.getDimensionPixelSize(13, defaultHandleWidth);
      mMaxDuration = a.getFloat(4, 15.0f);
      mMinDuration = a.getFloat(5, 0.5f);
      mTickDiameter = a.getDimensionPixelSize(9, defaultTickDiameter);
      mTickCount = a.getInt(7, 15);
      mTickMajorInterval = a.getInt(3, 3);
      mTickMargin = a.getDimensionPixelSize(10, defaultTickMargin);
      mShowTicks = a.getBoolean(11, true);
      mShowLabel = a.getBoolean(12, true);
      // Read as a plain integer and used as pixels, both as text size and as vertical room above
      // the handles in onSizeChanged.
      mLabelTextSize = a.getInt(1, defaultLabelSize);
      mLabelOffset = a.getDimensionPixelSize(2, defaultLabelOffset);
      mLabelColor = a.getColor(0, Color.GRAY);
    } finally {
      // Recycling in finally releases the TypedArray even if a read throws.
      a.recycle();
    }

    initPaints(context);
  }

  /**
   * Draws mTickCount + 1 dots mTimeScaleSpacing apart, starting at a fixed point mTickOffset past
   * the timeline start whatever the handles' positions, below the handles. Every
   * mTickMajorInterval-th dot, counting from the first, gets the darker colour: with 15 ticks and
   * interval 3, dots 0, 3, 6, 9, 12 and 15.
   */
  private void drawTicks(Canvas canvas) {
    int major = 0;
    mTickRect.left = mLeftPadding + mLeftHandle.width() + mTickOffset;
    mTickRect.right = mTickRect.left + mTickDiameter;
    mTickRect.bottom = mTickRect.top + mTickDiameter;
    mTickRect.top = mLeftHandle.bottom + mTickMargin;

    for (int pos = 0; pos <= mTickCount; pos++) {
      if (pos == major) {
        mTickPaint.setColor(0xff5c5e74);

        // Advancing only on a match keeps the major dots evenly spaced.
        major = major + mTickMajorInterval;
      } else {
        mTickPaint.setColor(0xffa3b7c9);
      }
      canvas.drawOval(mTickRect, mTickPaint);
      mTickRect.offset(mTimeScaleSpacing, 0);
    }
  }

  /**
   * Milliseconds to pixels within mPixelRangeMax: 15000 ms of a 60000 ms clip over 1007 px gives
   * 251.75. mDurationMs must first be set by loadFrames.
   */
  private float timeToPixels(long time) {
    return (float) time * mPixelRangeMax / mDurationMs;
  }

  /**
   * Builds one black RGB_565 bitmap the first time and returns it on every later call, so all
   * missing thumbnails share it and sizes passed after the first call are ignored.
   */
  private Bitmap createPlaceholderBitmap(int width, int height) {
    if (mPlaceholderBitmap == null) {
      mPlaceholderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
      Canvas canvas = new Canvas(mPlaceholderBitmap);
      canvas.drawRect(0, 0, width, height, mBlackPaint);
    }
    return mPlaceholderBitmap;
  }

  private void initPaints(Context context) {
    mBlackPaint = new Paint();
    mBlackPaint.setColor(0xFF000000);

    mSliderPaint = new Paint();
    mSliderPaint.setColor(0xff5c5e73);
    mSliderPaint.setStyle(Paint.Style.FILL);

    mSelectionPaint = new Paint();
    mSelectionPaint.setColor(0xffffffff);
    mSelectionPaint.setStyle(Paint.Style.FILL);

    mStrokePaint = new Paint();
    mStrokePaint.setColor(0xFF444444);
    mStrokePaint.setStyle(Paint.Style.STROKE);
    mStrokePaint.setStrokeWidth(mFrameSpacing);

    mDimPaint = new Paint();
    mDimPaint.setColor(0x7F000000);

    mTickPaint = new Paint();
    mTickPaint.setStyle(Paint.Style.FILL);

    mLeftHandle = new Rect();
    mRightHandle = new Rect();
    mSelectedRange = new Rect();
    mLeftSelected = new Rect();
    mRightSelected = new Rect();
    mLeftDim = new Rect();
    mRightDim = new Rect();

    mTickRect = new RectF();

    // Setup gesture detectors
    mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

    mTextPaint = new TextPaint();
    mTextPaint.setTextSize(mLabelTextSize);
    mTextPaint.setColor(mLabelColor);
  }

  /**
   * Posts a zero-delay Runnable through KeyedHandler that turns the length limits into pixels,
   * opens the selection, publishes the frames, sets the label and redraws. With a 15 s maximum,
   * 60000 ms and 1007 px, mMaxPixels is 251.75 rounded to 252.
   */
  private void setFrames(final Bitmap[] frames) {
    KeyedHandler.postWithKey("", new Runnable() {
      @Override
      public void run() {
        float mMaxDurationPixels = timeToPixels((long) (mMaxDuration * 1000));
        float mMinDurationPixels = timeToPixels((long) (mMinDuration * 1000));

        mMaxPixels = (int) (mMaxDurationPixels + 0.5f);
        mMinPixels = (int) (mMinDurationPixels + 0.5f);

        // Places the right handle's left edge that many pixels right of the left handle's right
        // edge, clamped at mRightEdge.
        moveHandle(1, mMaxDurationPixels);

        mFrames = frames;

        Log.e(SLIDE_LOG_ANALYZER, "maxDuration : " + mMaxDuration + " minDuration : " + mMinDuration + " mScaleRangeMax : " + mScaleRangeMax + " currentTimeRange : " + mDurationMs + " minDurationPixels : " + mMinPixels + " maxDurationPixels : " + mMaxPixels + " mPixelRangeMax : " + mPixelRangeMax);

        if (mShowLabel) {
          // Formats the maximum in seconds with two decimals, e.g. 15.0 becomes "15.00 s".
          mTimeLabel = String.format(Locale.US, "%.2f", mMaxDuration) + " s";
          updateLabel();
        }
        invalidate();
      }
    }, 0 * 1000);
  }

  /**
   * Inverse of timeToPixels: 252 px of 1007 on a 60000 ms clip is about 15014.9 ms.
   */
  private float pixelsToTime(int pixels) {
    return (float) pixels * mDurationMs / mPixelRangeMax;
  }

  /**
   * Positions the label bounds mLabelOffset above the handles, centred between the left handle's
   * left edge and the right handle's right edge; mTimeLabel must already be set.
   */
  private void updateLabel() {
    if (mLabelBounds == null) {
      mLabelBounds = new Rect();
    }
    mTextPaint.getTextBounds(mTimeLabel, 0, mTimeLabel.length(), mLabelBounds);

    final int height = mLabelBounds.height();
    final int textWidth = (int) (mTextPaint.measureText(mTimeLabel) + 0.5f);

    // The text baseline sits at bottom; top is then raised by the measured text height.
    mLabelBounds.bottom = mLabelBounds.top = mLeftHandle.top - mLabelOffset;
    mLabelBounds.top -= height;

    // The centre is rounded before subtracting half the text width: edges 0 and 1080 with 60 px of
    // text give centre 540, left 510, right 570.
    mLabelBounds.left = (int) ((int) (mLeftHandle.left + (mRightHandle.right - mLeftHandle.left) * 0.5f + 0.5f) - textWidth * 0.5f + 0.5f);

    mLabelBounds.right = mLabelBounds.left + textWidth;
  }

  // handle: 0 = left, 1 = right
  private void moveHandle(int handle, float x) {
    // Places the chosen handle x pixels from the other handle's inner edge, clamped to its end of
    // the timeline, and moves its shade and grip bar along; other handle values do nothing.
    Log.e(SLIDE_LOG_ANALYZER, "index : " + handle + " dx : " + x);

    if (handle == 0) {
      // For the left handle, x is measured leftward from the right handle's left edge and becomes
      // the left handle's new right edge.
      int pos = (int) (mRightHandle.left - x - 0.5f);

      int selectionStart = mLeftPadding + mLeftHandle.width();
      if (pos < selectionStart) {
        pos = selectionStart;
      }
      // Offsetting by d keeps the handle's width; its shade ends where the handle now begins.
      int d = pos - mLeftHandle.right;
      mLeftDim.right = pos - mLeftHandle.width();
      mLeftHandle.offset(d, 0);

      mLeftSelected.set(mLeftHandle);
      mLeftSelected.inset(mHandleInsetX, mHandleInsetY);

    } else if (handle == 1) {
      // For the right handle, x is measured from the left handle's right edge: 36 plus 252 puts
      // its left edge at 288.
      int pos = (int) (mLeftHandle.right + x + 0.5f);

      int selectionEnd = mRightEdge - mRightHandle.width();
      if (pos > selectionEnd) {
        pos = selectionEnd;
      }

      int d = pos - mRightHandle.left;
      mRightDim.left = pos + mRightHandle.width();
      mRightHandle.offset(d, 0);

      mRightSelected.set(mRightHandle);
      mRightSelected.inset(mHandleInsetX, mHandleInsetY);
    }
  }

  /**
   * Needs mTimelineWidth from onSizeChanged to count thumbnails, and does nothing without a URI.
   */
  private void loadFrames() {
    if (mVideoUri != null) {
      TaskExecutor.enqueue(new TaskExecutor.DelayedTask("", 0L, "") {
        @SneakyThrows
        @Override
        public void doWork() {
          Bitmap[] frames = null;
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          retriever.setDataSource(getContext(), mVideoUri);

          long videoLengthInMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
          Log.e(VIDEO_CLIPPER_LOG_TAG, "videoLengthInMs : " + videoLengthInMs);

          // Set before setFrames runs, which relies on mDurationMs for its pixel conversions.
          mDurationMs = videoLengthInMs;
          mTotalDuration = videoLengthInMs;

          // Seconds to whole milliseconds, rounded: 0.5 s becomes 500.
          long maxDuration = (long) ((mMaxDuration * 1000) + 0.5f);
          long minDuration = (long) ((mMinDuration * 1000) + 0.5f);

          // Long division, so the ratio is a whole number: 60000 over 15000 gives 4, and 50000
          // over 15000 gives 3.
          mFrameRatio = videoLengthInMs / maxDuration;

          // Shrinks the limits to the media length, so an 8000 ms clip turns a 15 s maximum into
          // 8.0 s before setFrames converts it to pixels.
          if (videoLengthInMs < maxDuration) {
            mMaxDuration = videoLengthInMs / 1000.0f;
          }

          if (videoLengthInMs < minDuration) {
            mMinDuration = videoLengthInMs / 1000.0f;
          }

          if (!isAudio) {
            int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            float videoRatio = ((float) videoWidth) / videoHeight;

            // Set width for scaled frames
            final int srcHeight = (int) (mMinPreviewHeight - (mFrameSpacing / 2) - 0.5f);
            // Thumbnails are the preview height minus half the frame spacing, widened by the
            // video's aspect ratio: 288 px with no spacing gives 287 high and, at 16:9, 510 wide.
            final int scaledWidth = (int) (srcHeight * videoRatio + 0.5f);

            // Calculate number of frames, we take in account space between frames
            final int numberOfFrames = (int) Math.ceil((float) mTimelineWidth / (float) (mFrameSpacing + scaledWidth));
            // Rounded up so the strip is filled, and the last thumbnail may extend past the
            // timeline: 1008 / 510 = 1.98 gives 2.
            frames = new Bitmap[numberOfFrames];

            // Samples evenly from time zero: 60000 ms over 2 frames gives 0 and 30000 ms.
            final long frameInterval = videoLengthInMs / numberOfFrames;

            for (int i = 0; i < numberOfFrames; i++) {
              final long timeInterval = frameInterval * i;

              Log.e(VIDEO_CLIPPER_BUG_ANALYZER, "getBitmap ==> trying to retrieve frame at timeUs : " + timeInterval + " interval : " + frameInterval + " video length : " + videoLengthInMs);

              // getFrameAtTime expects microseconds
              Bitmap bitmap = retriever.getFrameAtTime(timeInterval * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
              // OPTION_CLOSEST takes the frame nearest the time, not only a key frame. A null
              // result becomes the shared black placeholder, so every slot holds a bitmap.
              if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, srcHeight, false);
              } else {
                bitmap = createPlaceholderBitmap(scaledWidth, srcHeight);
              }
              frames[i] = bitmap;
            }
            setFrames(frames);
          } else {
            // Audio gets no thumbnails, but setFrames still sets the pixel limits, the handle
            // position and the label.
            setFrames(null);
          }

          retriever.release();
        }
      });
    }
  }

  /**
   * Re-reads thumbnails into the existing mFrames slots, sampling from mStartOffset at mDurationMs
   * divided by the slot count, then posts a redraw; the slot count and pixel limits stay as they
   * were.
   */
  private void rescaleFrames() {
    if (mVideoUri != null) {
      TaskExecutor.enqueue(new TaskExecutor.DelayedTask("", 0L, "") {
        @SneakyThrows
        @Override
        public void doWork() {
          MediaMetadataRetriever retriever = new MediaMetadataRetriever();
          retriever.setDataSource(getContext(), mVideoUri);

          int videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
          int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
          float videoRatio = (float) videoWidth / (float) videoHeight;

          // Set width for scaled frames
          final int srcHeight = (int) (mMinPreviewHeight - (mFrameSpacing / 2) - 0.5f);
          final int scaledWidth = (int) (srcHeight * videoRatio + 0.5f);

          if (mFrames != null) {
            final long frameInterval = mDurationMs / (long) mFrames.length;

            for (int i = 0; i < mFrames.length; i++) {
              final long timeInterval = mStartOffset + (i * frameInterval);
              Log.e(VIDEO_CLIPPER_BUG_ANALYZER, "getBitmapAfterScaling ==> trying to retrieve frame at timeUs : " + timeInterval + " interval : " + frameInterval);
              // getFrameAtTime expects microseconds
              Bitmap bitmap = retriever.getFrameAtTime(timeInterval * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
              // OPTION_CLOSEST_SYNC takes the nearest sync frame, which can be further from the
              // requested time than the OPTION_CLOSEST used in loadFrames.
              if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, srcHeight, false);
              } else {
                bitmap = createPlaceholderBitmap(scaledWidth, srcHeight);
              }
              mFrames[i] = bitmap;
            }
          }

          retriever.release();

          KeyedHandler.postWithKey("", new Runnable() {
            @Override
            public void run() {
              invalidate();
            }
          }, 0 * 1000);
        }
      });
    }
  }

  /**
   * When false, onTouchEvent returns false at once, so neither the handles nor the scale detector
   * see events.
   */
  public void setTouchEnabled(boolean touchEnabled) {
    mTouchEnabled = touchEnabled;
  }

  /**
   * Converts both handles' inner edges to milliseconds, then caps the end at start plus the
   * maximum length. With l = 0 and r = 252 on 1007 px and 60000 ms, the values are 0 and 15015, so
   * 15000 is returned for a 15 s maximum.
   */
  public long getEndTime() {
    // Equals mLeftHandle.right minus the timeline start (padding plus handle width): the selection
    // start in timeline pixels.
    int l = mLeftHandle.left - mLeftPadding;
    // The right handle's left edge measured from the same timeline start.
    int r = mRightHandle.left - mLeftPadding - mLeftHandle.width();

    long startOffsetFrom = (long) (mStartOffset + pixelsToTime(l) + 0.5f);
    long endOffSetTo = (long) (mStartOffset + pixelsToTime(r) + 0.5f);

    if (endOffSetTo <= (startOffsetFrom + (mMaxDuration * 1000))) {
      return endOffSetTo;
    }

    return (long) ((startOffsetFrom + (mMaxDuration * 1000)) + 0.5f);
  }

  /**
   * Gives the same rounded start value that getEndTime uses.
   */
  public long getStartTime() {
    int l = mLeftHandle.left - mLeftPadding;
    return (long) (mStartOffset + pixelsToTime(l) + 0.5f);
  }

  /**
   * Draw order sets the layering: stroke, thumbnails, ticks, label, handles, shades over the
   * thumbnails, then grip bars on top of the handles.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Draw stroke
    canvas.drawRect(mSelectedRange, mStrokePaint);

    // Draw frames
    if (mFrames != null) {
      // Integer halving: a spacing of 5 puts thumbnails 2 px below the handle top.
      final int halfFrameSpacing = (int) ((mFrameSpacing / 2) + 0.5f);
      // Thumbnails start at the left padding, under the left handle's starting spot, and each
      // advances by its own width plus the spacing; null slots leave no gap.
      int offset = mLeftPadding;
      for (int i = 0; i < mFrames.length; i++) {
        Bitmap frame = mFrames[i];
        if (frame != null) {
          canvas.drawBitmap(frame, offset, mLeftHandle.top + halfFrameSpacing, null);
          offset += frame.getWidth() + mFrameSpacing;
        }
      }
    }

    if (mShowTicks) {
      drawTicks(canvas);
    }

    if (mShowLabel && mLabelBounds != null) {
      // updateLabel set bottom as the text baseline.
      canvas.drawText(mTimeLabel, mLabelBounds.left, mLabelBounds.bottom, mTextPaint);
    }

    canvas.drawRect(mLeftHandle, mSliderPaint);
    canvas.drawRect(mRightHandle, mSliderPaint);
    canvas.drawRect(mLeftDim, mDimPaint);
    canvas.drawRect(mRightDim, mDimPaint);
    canvas.drawRect(mLeftSelected, mSelectionPaint);
    canvas.drawRect(mRightSelected, mSelectionPaint);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Uses View's default measuring; the handle band height comes from mMinPreviewHeight, not from
    // the measured height.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
    // A width change resets the handles to the padded edges and reloads frames; a height change
    // sets the vertical band below the label room.
    super.onSizeChanged(w, h, oldWidth, oldHeight);

    // Leaves a grip bar about a fifth of the handle width: 36 gives (36 - 7.7) * 0.5 = 14, leaving
    // 8 px.
    mHandleInsetX = (int) ((mHandleWidth - (((mHandleWidth / 5.0f) + 0.5f))) * 0.5f);
    // Leaves a bar about a third of the preview height: 288 gives (288 - 96.5) * 0.5 = 95, leaving
    // 98 px.
    mHandleInsetY = (int) ((mMinPreviewHeight - (((mMinPreviewHeight / 3.0f) + 0.5f))) * 0.5f);

    boolean resized = false;
    if (w != oldWidth) {
      mLeftHandle.left = mLeftPadding = getPaddingLeft();
      mLeftHandle.right = mLeftHandle.left + mHandleWidth;

      mRightEdge = mRightHandle.right = w - getPaddingRight();
      mRightHandle.left = mRightHandle.right - mHandleWidth;

      // For a 1080 px width, no padding and 36 px handles this is 1008.
      mTimelineWidth = w - (mHandleWidth * 2) - getPaddingRight() - getPaddingLeft();
      // One less than the gap between the handles' inner edges: 1044 - 36 - 1 = 1007 for that
      // example.
      mPixelRangeMax = (mRightHandle.left - mLeftHandle.right) - 1;

      // Both shades start at zero width and grow as handles move inward.
      mLeftDim.left = getPaddingLeft();
      mLeftDim.right = mLeftHandle.left;
      mRightDim.left = mRightHandle.right;
      mRightDim.right = w - getPaddingRight();

      resized = true;
    }

    if (h != oldHeight) {
      int top = getPaddingTop();
      // Handles start below room for the label (top padding plus label size plus label offset) and
      // are mMinPreviewHeight tall.
      mLeftHandle.bottom = mLeftHandle.top = top + mLabelTextSize + mLabelOffset;
      mLeftHandle.bottom += mMinPreviewHeight;

      mRightHandle.bottom = mRightHandle.top = top + mLabelTextSize + mLabelOffset;
      mRightHandle.bottom += mMinPreviewHeight;

      mLeftDim.bottom = mLeftDim.top = top + mLabelTextSize + mLabelOffset;
      mLeftDim.bottom += mMinPreviewHeight;

      mRightDim.bottom = mRightDim.top = top + mLabelTextSize + mLabelOffset;
      mRightDim.bottom += mMinPreviewHeight;
    }

    // Stroke rect spans from the left handle to the right handle
    mSelectedRange.top = mLeftHandle.top;
    mSelectedRange.bottom = mLeftHandle.bottom;
    mSelectedRange.right = mRightHandle.right;
    mSelectedRange.left = mLeftHandle.left;

    // For the example, 1080 - 36 - 36 + 1 = 1009. The spacing 1009 / 15 = 67.27 rounds to 67, and
    // with 6 px dots the offset (1009 - 1005 - 6) * 0.5 is -1, roughly centring the dots.
    mTimeLineWidth = (mRightEdge - mRightHandle.width() - mLeftPadding - mLeftHandle.width()) + 1;
    mTimeScaleSpacing = (int) ((float) mTimeLineWidth / (float) mTickCount + 0.5f);
    mTickOffset = (int) ((mTimeLineWidth - (mTimeScaleSpacing * mTickCount) - mTickDiameter) * 0.5f);

    Log.e("timescale", "timeLineWidth : " + mTimeLineWidth + " timeScaleSpacing : " + mTimeScaleSpacing + " scaleElementDiameter : " + mTickDiameter);

    // Grip bars are rebuilt from the handles on every size change, including height-only changes.
    mLeftSelected.set(mLeftHandle);
    mRightSelected.set(mRightHandle);
    mLeftSelected.inset(mHandleInsetX, mHandleInsetY);
    mRightSelected.inset(mHandleInsetX, mHandleInsetY);

    // Only a width change reloads frames, because the thumbnail count depends on mTimelineWidth.
    if (resized) {
      loadFrames();
    }
  }

  /**
   * Tracks one drag by pointer id. Down, up and most moves return true; other actions such as
   * cancel go to View.
   */
  @SuppressWarnings("SuspiciousNameCombination")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!mTouchEnabled) {
      return false;
    }

    mScaleDetector.onTouchEvent(event);

    final int action = event.getAction();
    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN: {
        final float x = event.getX();
        final float y = event.getY();

        // Hit areas extend one handle width outward: x2 falls in the left handle for touches up to
        // a width left of it, x3 likewise right of the right handle. The left handle is tested
        // first.
        final float x2 = x + mLeftHandle.width();
        final float x3 = x - mRightHandle.width();

        if (mLeftHandle.contains((int) x, (int) y) || mLeftHandle.contains((int) x2, (int) y)) {
          mActiveHandle = 0;
          mTouchDownX = x;
          mActivePointerId = event.getPointerId(0);
        } else if (mRightHandle.contains((int) x, (int) y) || mRightHandle.contains((int) x3, (int) y)) {
          mActiveHandle = 1;
          mTouchDownX = x;
          mActivePointerId = event.getPointerId(0);
        } else {
          mActiveHandle = -1;
        }

        // Returning true even on a miss keeps the gesture here; with no handle active, moves only
        // update mTouchDownX.
        return true;
      }

      case MotionEvent.ACTION_MOVE: {
        // -1 when the tracked id is absent from this event, as for id -1; control then falls into
        // the ACTION_UP case.
        final int pointerIndex = event.findPointerIndex(mActivePointerId);
        if (pointerIndex > -1) {
          final float x = event.getX(pointerIndex);
          final float dx = x - mTouchDownX;

          if (mDragging) {
            return true;
          }

          // npx is where the left handle's right edge would land; the move is taken if more than
          // mMinPixels of selection remain and the edge stays at or after the timeline start.
          if (mActiveHandle == 0) {
            float npx = mLeftHandle.right + dx;
            if (npx < (mRightHandle.left - mMinPixels)
                && npx >= (mLeftPadding + mLeftHandle.width())) {
              // dx is truncated to whole pixels.
              mLeftHandle.offset((int) dx, 0);

              mLeftSelected.set(mLeftHandle);
              mLeftSelected.inset(mHandleInsetX, mHandleInsetY);

              int d = (mRightHandle.left - mLeftHandle.right);
              // A gap over the maximum drags the right handle left with it: a gap of 260 with a
              // 252 maximum moves it by -8.
              if (d > mMaxPixels) {
                mRightHandle.offset(mMaxPixels - d, 0);
                mRightSelected.set(mRightHandle);
                mRightSelected.inset(mHandleInsetX, mHandleInsetY);
                mRightDim.left = mRightHandle.right;

                float time = pixelsToTime(mMaxPixels);
                // Milliseconds shown as seconds with two decimals: 15014.9 ms shows "15.01 s".
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              } else {
                float time = pixelsToTime(d);
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              }

              mTouchDownX = x;

              mLeftDim.right = mLeftHandle.left;
              if (mShowLabel) {
                updateLabel();
              }

              if (mSliderListener != null) {
                mSliderListener.onPositionChanged(getStartTime(), getEndTime());
              }
            } else if (npx >= (mLeftPadding + mLeftHandle.width())) {
              // Move left to make min duration
              mLeftHandle.offset(mRightHandle.left - mLeftHandle.right - mMinPixels, 0);

              // Reached when the drag would shrink the selection below the minimum; the left
              // handle is instead placed so exactly mMinPixels remain.
              mLeftSelected.set(mLeftHandle);
              mLeftSelected.inset(mHandleInsetX, mHandleInsetY);

              int d = (mRightHandle.left - mLeftHandle.right);
              if (d > mMaxPixels) {
                mRightHandle.offset(mMaxPixels - d, 0);
                mRightSelected.set(mRightHandle);
                mRightSelected.inset(mHandleInsetX, mHandleInsetY);
                mRightDim.left = mRightHandle.right;

                float time = pixelsToTime(mMaxPixels);
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              } else {
                float time = pixelsToTime(d);
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              }
              if (mShowLabel) {
                updateLabel();
              }

              mTouchDownX = x;
              mLeftDim.right = mLeftHandle.left;

              if (mSliderListener != null) {
                mSliderListener.onPositionChanged(getStartTime(), getEndTime());
              }
            }
            // A move before the timeline start changes nothing and leaves mTouchDownX, so later
            // moves are measured from the last accepted point.
            invalidate();
          } else if (mActiveHandle == 1) {
            // Mirrors the left case: the right handle's new left edge must stay more than
            // mMinPixels right of the left handle and no further than mRightEdge minus its width.
            float npx = mRightHandle.left + dx;
            if (npx > (mLeftHandle.right + mMinPixels)
                && npx <= (mRightEdge - mRightHandle.width())) {
              mRightHandle.offset((int) dx, 0);
              mRightSelected.set(mRightHandle);
              mRightSelected.inset(mHandleInsetX, mHandleInsetY);
              int d = (mRightHandle.left - mLeftHandle.right);

              if (d > mMaxPixels) {
                // A gap over the maximum pulls the left handle right by the excess, keeping the
                // selection at mMaxPixels.
                mLeftHandle.offset((d - mMaxPixels), 0);
                mLeftSelected.set(mLeftHandle);
                mLeftSelected.inset(mHandleInsetX, mHandleInsetY);
                mLeftDim.right = mLeftHandle.left;

                float time = pixelsToTime(mMaxPixels);
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              } else if (d >= mMinPixels) {
                float time = pixelsToTime(d);
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              }
              if (mShowLabel) {
                updateLabel();
              }

              mTouchDownX = x;
              mRightDim.left = mRightHandle.right;

              if (mSliderListener != null) {
                mSliderListener.onPositionChanged(getStartTime(), getEndTime());
              }

            } else if (npx <= (mRightEdge - mRightHandle.width())) {
              // Move right to make some region
              mRightHandle.offset((mLeftHandle.right - mRightHandle.left) + mMinPixels, 0);

              // Reached when the drag would leave less than mMinPixels; the right handle is placed
              // so exactly that many remain.
              mRightSelected.set(mRightHandle);
              mRightSelected.inset(mHandleInsetX, mHandleInsetY);
              int d = (mRightHandle.left - mLeftHandle.right);

              if (d > mMaxPixels) {
                mLeftHandle.offset((d - mMaxPixels), 0);
                mLeftSelected.set(mLeftHandle);
                mLeftSelected.inset(mHandleInsetX, mHandleInsetY);
                mLeftDim.right = mLeftHandle.left;

                float time = pixelsToTime(mMaxPixels);
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              } else {
                float time = pixelsToTime(d);
                mTimeLabel = String.format(Locale.US, "%.2f", time / 1000.0f) + " s";
              }
              if (mShowLabel) {
                updateLabel();
              }

              mTouchDownX = x;
              mRightDim.left = mRightHandle.right;

              if (mSliderListener != null) {
                mSliderListener.onPositionChanged(getStartTime(), getEndTime());
              }
            }
            // Redraws even when the move was refused.
            invalidate();
          } else {
            // With no handle grabbed, only the reference x follows the finger.
            mTouchDownX = x;
          }

          return true;
        }
        // No tracked pointer: reset the same way as on ACTION_UP
      }

      case MotionEvent.ACTION_UP: {
        // Ends the drag; the listener gets the current times once more even if nothing moved.
        mActiveHandle = -1;
        mActivePointerId = -1;

        if (mSliderListener != null) {
          mSliderListener.onPositionChanged(getStartTime(), getEndTime());
        }

        return true;
      }
    }
    return super.onTouchEvent(event);
  }

  public void setIsAudio(boolean isAudio) {
    // Must be set before frames load to skip thumbnails.
    this.isAudio = isAudio;
  }

  public void setMaxDuration(int durationInSeconds) {
    // Stored in seconds. The drag limit mMaxPixels is only recomputed in setFrames, while
    // getEndTime reads this value directly.
    this.mMaxDuration = (float) durationInSeconds;
  }

  public void setMinDuration(int durationInSeconds) {
    // Stored in seconds; only setFrames converts it into mMinPixels.
    this.mMinDuration = (float) durationInSeconds;
  }

  public void setMinPreviewHeight(int height) {
    mMinPreviewHeight = height;
    invalidate();
    // The handle rects take the new height only when the view's own height changes and
    // onSizeChanged runs.
    requestLayout();
  }

  public void setOnSliderPositionChangeListener(OnSliderPositionChangeListener listener) {
    // A single listener: a new one replaces the old, and null stops callbacks.
    mSliderListener = listener;
  }

  /**
   * Loading starts immediately if the view has been laid out; otherwise it starts on the first
   * size change.
   */
  public void setVideoUri(Uri uri) {
    mVideoUri = uri;
    if (mTimelineWidth > 0) {
      loadFrames();
    }
  }

}
