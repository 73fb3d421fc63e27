/*
 * Draws a divider made of three vertical ticks at one end and a horizontal line across the rest of
 * the width, and recolors it with a sweep animation. onSizeChanged computes every coordinate from
 * the view size, padding, spacing and line height. onDraw paints each part with either the base or
 * the highlight paint, depending on how far the sweep position animatedX has moved.
 * setDividerColor starts a 350 ms animator: its update listener moves animatedX across the width,
 * and its end listener makes the new color the base color.
 */
package com.garderia.invitekaro.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.garderia.invitekaro.StyleableIds;

public class DividerHalfView extends View {

    /**
     * Paint for parts the sweep has not reached yet; its color is currentColor, which becomes
     * dividerColor only when an animation ends.
     */
    private Paint basePaint;
    /**
     * Paint for parts the sweep has already passed; it is set to dividerColor.
     */
    private Paint highlightPaint;

    /**
     * Each tick has equal start and end X, so it is drawn as a vertical stroke.
     */
    private float line1StartX, line1StartY, line1EndX, line1EndY;
    private float line2StartX, line2StartY, line2EndX, line2EndY;
    private float line3StartX, line3StartY, line3EndX, line3EndY;
    /**
     * Horizontal line at mid height, from just past the third tick to the padded far edge.
     */
    private float centerStartX, centerStartY, centerEndX, centerEndY;

    //params
    private int segmentSpacing;
    private int lineHeight;
    private int strokeWidth;
    private int dividerColor; //color to hold the custom highlight color
    private int currentColor; //color currently applied to the base paint
    private boolean reverse; //if the divider starts from the left and is animated from left to right
    //flag
    private boolean animating;    //to keep updating  drawing of this view when animation in progress

    //animation vars
    private ValueAnimator animator;
    /**
     * Sweep position in pixels, between 0 and getWidth(); it moves right to left in normal mode
     * and left to right when reverse is set.
     */
    private float animatedX;

    public DividerHalfView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, StyleableIds.DividerHalfView, 0, 0);
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        try {
            // Attribute indices into StyleableIds.DividerHalfView: 0 color, 1 stroke width, 2
            // reverse, 3 line height, 4 segment spacing.
            reverse = a.getBoolean(2, false);
            currentColor = dividerColor = a.getColor(0, Color.BLACK);

            segmentSpacing = a.getDimensionPixelSize(4, (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    2f, dm));

            strokeWidth = a.getDimensionPixelSize(1, (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1f, dm));

            lineHeight = a.getDimensionPixelSize(3, (int)
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            strokeWidth * 4, dm));
        } finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
            // initPaints reads currentColor, dividerColor and strokeWidth, so it must run after
            // they are read.
            initPaints();
        }
    }

    private void initPaints() {
        this.basePaint = new Paint();
        this.basePaint.setStrokeCap(Paint.Cap.ROUND);
        this.basePaint.setColor(currentColor);
        this.basePaint.setStrokeWidth(strokeWidth);

        this.highlightPaint = new Paint();
        this.highlightPaint.setStrokeCap(Paint.Cap.ROUND);
        this.highlightPaint.setColor(dividerColor);
        this.highlightPaint.setStrokeWidth(strokeWidth);

        // The animator runs from 0 to 1; the update listener is attached only in setDividerColor,
        // while the listener here only toggles animating and commits the color.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(350);
        animator.addListener(animatorListener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each tick is highlighted once animatedX reaches its X. Example in normal mode: width
        // 100, no padding and spacing 2 put the ticks at 98, 96 and 94 and the line start at 92;
        // at progress 0.05 animatedX is 95, so the ticks at 98 and 96 use the highlight paint and
        // the one at 94 does not.
        if (reverse) {
            //reverse flow
            canvas.drawLine(line1StartX, line1StartY, line1EndX, line1EndY,
                    (animating && animatedX >= line1StartX) ? highlightPaint : basePaint);

            canvas.drawLine(line2StartX, line2StartY, line2EndX, line2EndY,
                    (animating && animatedX >= line2StartX) ? highlightPaint : basePaint);

            canvas.drawLine(line3StartX, line3StartY, line3EndX, line3EndY,
                    (animating && animatedX >= line3StartX) ? highlightPaint : basePaint);

            // The whole line is drawn in the base color first, then the highlighted part is drawn
            // over it from centerStartX to animatedX, clamped to centerEndX.
            canvas.drawLine(centerStartX, centerStartY, centerEndX, centerEndY, basePaint);
            //animating last part, after 3 lines normal flow
            if (animating && animatedX >= centerStartX)
                canvas.drawLine(centerStartX, centerStartY, Math.min(animatedX, centerEndX), centerEndY, highlightPaint);
        } else {
            //normal flow
            canvas.drawLine(line1StartX, line1StartY, line1EndX, line1EndY,
                    (animating && animatedX <= line1StartX) ? highlightPaint : basePaint);

            canvas.drawLine(line2StartX, line2StartY, line2EndX, line2EndY,
                    (animating && animatedX <= line2StartX) ? highlightPaint : basePaint);

            canvas.drawLine(line3StartX, line3StartY, line3EndX, line3EndY,
                    (animating && animatedX <= line3StartX) ? highlightPaint : basePaint);

            // In normal mode the line runs leftward, so max stops the highlighted end at
            // centerEndX, the left padding.
            canvas.drawLine(centerStartX, centerStartY, centerEndX, centerEndY, basePaint);
            //animating last part, after 3 lines normal flow
            if (animating && animatedX <= centerStartX)
                canvas.drawLine(centerStartX, centerStartY, Math.max(animatedX, centerEndX), centerEndY, highlightPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        //always on center of view
        centerStartY = centerEndY = h * 0.5f;
        // Tick 1 spans the full padded height, tick 3 is lineHeight tall and centered, and tick 2
        // lies halfway between them; for h 40, no padding and lineHeight 8, tick 1 covers 0–40,
        // tick 3 covers 16–24 and tick 2 covers 8–32.
        line1StartY = getPaddingTop();
        line1EndY = (h - getPaddingBottom());
        line3StartY = (h - lineHeight) * 0.5f;
        line3EndY = line3StartY + lineHeight;
        line2StartY = (line1StartY + line3StartY) * 0.5f;
        line2EndY = (line1EndY + line3EndY) * 0.5f;

        // Reverse puts the ticks at the left, each one spacing further right, with the line
        // running to the right padding; otherwise the layout is mirrored from the right edge.
        if (reverse) {
            //reverse
            //first
            line1StartX = line1EndX = getPaddingLeft() + segmentSpacing;
            //second
            line2EndX = line2StartX = line1EndX + segmentSpacing;
            //third
            line3EndX = line3StartX = line2StartX + segmentSpacing;
            //after third
            centerStartX = line3EndX + segmentSpacing;
            centerEndX = w - getPaddingRight();
        } else {
            //default
            //first
            line1StartX = line1EndX = w - getPaddingRight() - segmentSpacing;
            //second
            line2EndX = line2StartX = line1StartX - segmentSpacing;
            //third
            line3EndX = line3StartX = line2StartX - segmentSpacing;
            //after third
            centerStartX = line3EndX - segmentSpacing;
            centerEndX = getPaddingLeft();
        }
    }

    public void setDividerColor(int dividerColor) {
        // Setting the same color again returns without animating.
        if (this.dividerColor == dividerColor)
            return;

        this.dividerColor = dividerColor;

        // The base paint keeps the old color during the sweep, so parts not yet reached still show
        // it.
        this.basePaint.setColor(currentColor);
        this.highlightPaint.setColor(this.dividerColor);

        // A running sweep is cancelled before the new one starts from the edge; cancelling leaves
        // currentColor at its previous value.
        if (animator.isRunning())
            animator.cancel();

        // Removing the listener first keeps at most one registration of updateListener, however
        // often this method is called.
        animator.removeUpdateListener(updateListener); //only 1 update listener for only 1 animation
        animator.addUpdateListener(updateListener);
        animator.start();
    }

    private ValueAnimator.AnimatorUpdateListener updateListener = valueAnimator -> {
        float pointProgress = (float) valueAnimator.getAnimatedValue();
        // Normal mode maps progress 0 to the right edge and 1 to 0, matching the right-side ticks;
        // for example, width 100 and progress 0.25 give 75.
        animatedX = getWidth() * (!reverse ? 1.0f - pointProgress : pointProgress);
        invalidate();
    };

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            animating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Committing dividerColor to the base paint makes the whole divider show the new color
            // once the highlight is no longer drawn.
            animating = false;
            currentColor = dividerColor;
            basePaint.setColor(currentColor);
            invalidate();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Only the flag is cleared here; currentColor keeps its previous value.
            animating = false;
            invalidate();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

}
