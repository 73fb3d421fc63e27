/*
 * Image view that can cover itself with a translucent dark overlay and, while scanning, animate
 * two full-width lines that move from the top and bottom edges toward the vertical centre. A
 * repeating 0-to-1 animator drives the line positions through its update listener and redraws on
 * each frame. onSizeChanged keeps the overlay and line ends matched to the view's size.
 */
package com.garderia.invitekaro.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garderia.invitekaro.R;

public class ScanImageView extends AppCompatImageView {
    private RectF scanBounds;
    private ValueAnimator scanAnimator;
    private float lineTopStartY, lineTopEndY, lineBottomStartY, lineBottomEndY,
            lineStartX, lineEndX, lineWidth;
    private Paint darkenPaint, linePaint;
    private boolean scanning = false, darken = false;

    /**
     * Each line moves half the height times the animated fraction; with height 400 and fraction
     * 0.25, f is 50, so the top line sits at y 50 and the bottom at 350, and both reach 200 at
     * fraction 1.
     */
    private ValueAnimator.AnimatorUpdateListener animationListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            Float lineMoveFactor = (Float) valueAnimator.getAnimatedValue();
            Float viewHeight = (float) getHeight();
            float f = viewHeight * lineMoveFactor * 0.5f;
            lineTopStartY = 0f + f;
            lineTopEndY = 0f + f;
            lineBottomStartY = viewHeight - f;
            lineBottomEndY = viewHeight - f;
            invalidate();
        }
    };

    public ScanImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    private void initPaints() {
        Resources resources = this.getResources();
        scanBounds = new RectF();
        darkenPaint = new Paint();
        darkenPaint.setColor(resources.getColor(R.color.transparent_black));
        linePaint = new Paint();
        linePaint.setColor(resources.getColor(R.color.green_tint));
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        linePaint.setStrokeWidth(lineWidth);
        scanAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Each sweep lasts 800 ms and repeats without end, restarting at the edges until
        // setScan(false) ends it.
        scanAnimator.setDuration(800L).setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // While scanning, the overlay is drawn whatever darken is set to; darken alone draws only
        // the overlay.
        if (scanning) {
            canvas.drawRect(scanBounds, darkenPaint);
            canvas.drawLine(lineStartX, lineTopStartY, lineEndX, lineTopEndY, linePaint);
            canvas.drawLine(lineStartX, lineBottomStartY, lineEndX, lineBottomEndY, linePaint);
        } else if (darken) {
            canvas.drawRect(scanBounds, darkenPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Resets the overlay to the full view and puts the lines back at the top and bottom edges.
        if ((w != oldw) || (h != oldh)) {
            scanBounds.left = 0;
            scanBounds.right = w;
            scanBounds.top = 0;
            scanBounds.bottom = h;
            lineStartX = 0;
            lineEndX = w;
            lineTopEndY = 0f;
            lineTopStartY = 0f;
            lineBottomEndY = h;
            lineBottomStartY = h;
        }
    }

    public void setDarken(boolean x) {
        // No invalidate here, so the change shows on the next redraw.
        darken = x;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
        linePaint.setStrokeWidth(width);
    }

    public void setScan(boolean shouldScan) {
        // The update listener is attached only while scanning, and the final invalidate makes the
        // overlay appear or vanish at once.
        scanning = shouldScan;
        if (shouldScan) {
            scanAnimator.addUpdateListener(animationListener);
            scanAnimator.start();
        } else {
            scanAnimator.end();
            scanAnimator.removeAllUpdateListeners();
        }
        invalidate();
    }
}
