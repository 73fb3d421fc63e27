/*
 * Each setter changes a paint, the progress or the text flag and then calls invalidate, so the
 * next onDraw repaints with the new value. onDraw recomputes the shared bounds rectangle on every
 * pass from the current size, padding and stroke width. The track, the arc and the label are all
 * drawn in that one rectangle.
 */
package com.garderia.stateprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress ring: a faint full circle, an arc for the progress (0-100) from the top, clockwise,
 * and optionally the percentage in the middle.
 */
public class CircularProgress extends View {

    private int progress;
    private boolean showText = true;
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircularProgress(Context context) {
        this(context, null);
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Track and arc get the same stroke, 4 dp wide. setProgressStrokeWidth keeps the two
        // widths equal later on.
        for (Paint p : new Paint[]{track, arc}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4 * density);
        }
        arc.setStrokeCap(Paint.Cap.ROUND);
        arc.setColor(Color.BLUE);
        track.setColor(0x22000000);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(12 * density);
        text.setColor(Color.DKGRAY);
    }

    /**
     * The width is in raw pixels, not dp, unlike the constructor's default.
     */
    public void setProgressStrokeWidth(int width) {
        track.setStrokeWidth(width);
        arc.setStrokeWidth(width);
        invalidate();
    }

    public void setTextSize(int size) {
        text.setTextSize(size);
        invalidate();
    }

    public void setTextColor(int color) {
        text.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        arc.setColor(color);
        invalidate();
    }

    /** Progress in percent, held to 0..100. */
    public void setProgress(int progress) {
        // Values outside the range are clamped, so 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setShowText(boolean show) {
        showText = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the stroke's outer edge inside the padding.
        float inset = arc.getStrokeWidth() / 2;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        // A stroke or padding larger than the view leaves an empty rectangle, and then nothing is
        // drawn.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        canvas.drawOval(bounds, track);
        // Start angle -90 is the top. The sweep is 360 * progress / 100, so 25 gives 90 degrees,
        // ending at the right.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, false, arc);
        // Ascent is negative, so subtracting half of ascent plus descent moves the baseline to
        // centre the glyphs vertically.
        if (showText)
            canvas.drawText(progress + "%", bounds.centerX(),
                    bounds.centerY() - (text.ascent() + text.descent()) / 2, text);
    }
}
