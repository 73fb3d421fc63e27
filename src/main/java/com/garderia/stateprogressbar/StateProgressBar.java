/*
 * The bar's state is maxState, currentState and lineProgress. setCurrentStateNumber sets
 * currentState at once and either jumps lineProgress to the target or hands it to a ValueAnimator
 * that repaints on every frame. onDraw reads all three, so a step's circle fills only once both
 * the current state and the line have reached it. The animation flag must be set before
 * setCurrentStateNumber for that call to animate. The height is measured as 36 dp plus padding.
 */
package com.garderia.stateprogressbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garderia.invitekaro.R;

/**
 * The form's step bar: one numbered circle per step joined by a line. Steps before the current
 * one are done (filled, with a check mark when asked for), the current one is filled, later ones
 * are grey. Moving forward can sweep the line up to the new step.
 */
public class StateProgressBar extends View {

    public enum StateNumber {
        ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5);

        private final int value;

        StateNumber(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * With the defaults the bar has five steps and sits on step one.
     */
    private int maxState = StateNumber.FIVE.getValue();
    private int currentState = StateNumber.ONE.getValue();
    private boolean animate;
    private int animationDuration = 300;
    private boolean checkCompleted;
    /** How far (in steps, from 1) the done line reaches; animates towards currentState. */
    private float lineProgress = 1f;
    private ValueAnimator animator;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint check = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int doneColor;
    private final int todoColor;
    private final float density;

    public StateProgressBar(Context context) {
        this(context, null);
    }

    public StateProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        doneColor = context.getResources().getColor(R.color.blue_button, null);
        todoColor = context.getResources().getColor(R.color.gray_70, null);
        line.setStrokeWidth(3 * density);
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Color.WHITE);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        check.setStyle(Paint.Style.STROKE);
        check.setStrokeWidth(2 * density);
        check.setColor(Color.WHITE);
        check.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxStateNumber(StateNumber max) {
        maxState = max.getValue();
        // lineProgress is clamped as well, so the line never runs past the new last circle.
        if (currentState > maxState) currentState = maxState;
        lineProgress = Math.min(lineProgress, maxState);
        invalidate();
    }

    public void setCurrentStateNumber(StateNumber state) {
        // The target is capped at maxState, so FIVE with three steps gives 3.
        int target = Math.min(state.getValue(), maxState);
        // A running animation is cancelled first, or it would keep overwriting lineProgress. The
        // new sweep starts wherever the old one stopped.
        if (animator != null) animator.cancel();
        // Only forward moves animate. Going back, or any move with animation off, jumps the line.
        if (animate && target > lineProgress) {
            animator = ValueAnimator.ofFloat(lineProgress, target);
            animator.setDuration(animationDuration);
            animator.addUpdateListener(a -> {
                lineProgress = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            lineProgress = target;
        }
        // currentState changes right away, even while the line is still sweeping. The fill waits
        // for the line in onDraw.
        currentState = target;
        invalidate();
    }

    public void enableAnimationToCurrentState(boolean enable) {
        animate = enable;
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void checkStateCompleted(boolean check) {
        checkCompleted = check;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken from the spec as it is. Only the height asks for a size.
        int wanted = (int) (36 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The radius is limited by half the inner height and by width / (3 * maxState). For 360
        // px, five steps and an inner height of 108 px, that is min(54, 24) = 24.
        float radius = Math.min((getHeight() - getPaddingTop() - getPaddingBottom()) / 2f, (right - left) / (maxState * 3f));
        // The spacing puts the first and last centres one radius in from the edges. With a single
        // step the spacing is 0.
        float step = maxState > 1 ? (right - left - 2 * radius) / (maxState - 1) : 0;
        float first = left + radius;
        if (maxState > 1) {
            // lineProgress 2.5 ends the done line halfway between circles 2 and 3.
            float doneX = first + (lineProgress - 1) * step;
            // The grey full line is drawn first, and the done part is painted over it.
            line.setColor(todoColor);
            canvas.drawLine(first, cy, first + (maxState - 1) * step, cy, line);
            line.setColor(doneColor);
            canvas.drawLine(first, cy, doneX, cy, line);
        }
        for (int i = 1; i <= maxState; i++) {
            float cx = first + (i - 1) * step;
            // A circle fills as soon as the line has left the previous one: lineProgress 2.4 gives
            // ceil(2.399) = 3. The 0.001 keeps a value like 2.0001 from lighting step 3.
            boolean reached = i <= currentState && i <= Math.ceil(lineProgress - 0.001);
            fill.setColor(reached ? doneColor : todoColor);
            canvas.drawCircle(cx, cy, radius, fill);
            // When enabled, the check replaces the number only on steps before the current one.
            if (checkCompleted && i < currentState) {
                // The mark's points scale with the radius, so the check fits any circle size.
                Path mark = new Path();
                mark.moveTo(cx - radius * 0.45f, cy);
                mark.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
                mark.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
                canvas.drawPath(mark, check);
            } else {
                // The baseline is shifted by half of ascent plus descent so the digit sits centred
                // in the circle.
                canvas.drawText(String.valueOf(i), cx, cy - (text.ascent() + text.descent()) / 2, text);
            }
        }
    }
}
