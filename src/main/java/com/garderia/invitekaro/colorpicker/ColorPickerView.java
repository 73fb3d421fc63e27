/*
 * Holds the colour as an HSV array plus a separate alpha, because colorToHSV drops alpha.
 * layoutRects computes the three areas from the current size and padding. Both onDraw and
 * ACTION_DOWN call it, so hit testing uses the same geometry as the drawing. A touch picks an
 * area, and each later move maps the touch position to saturation and value, hue, or alpha. Every
 * pick redraws the view and sends the rebuilt colour to the listener, as updateColor does when
 * notify is true.
 */
package com.garderia.invitekaro.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour picker: a saturation/value square, a hue strip on its right and, when shown, an alpha
 * strip below. Dragging in any of them changes the colour and reports it to the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * target is the area where the current gesture started. Moves keep changing that area even
     * after the finger leaves it, and it is reset on up or cancel.
     */
    private static final int NONE = 0, SAT_VAL = 1, HUE = 2, ALPHA = 3;

    /**
     * Hue 0, saturation 0, value 1 and alpha 0xff make the starting colour opaque white.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xff;
    private boolean alphaSliderVisible;
    private OnColorChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tracker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    private final float stripWidth;
    private final float gap;
    private int target = NONE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 24 dp strip width sets the gap, the tracker stroke and the circle tracker's radius.
        stripWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        gap = stripWidth / 2;
        tracker.setStyle(Paint.Style.STROKE);
        tracker.setStrokeWidth(stripWidth / 8);
        tracker.setColor(Color.WHITE);
        tracker.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        requestLayout();
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /** Shows the colour without telling the listener. */
    public void setColor(int color) {
        updateColor(color, false);
    }

    /** Shows the colour; the listener hears of it when notify is true. */
    public void updateColor(int color, boolean notify) {
        alpha = Color.alpha(color);
        // A grey or black input yields hue 0 and saturation 0, so the hue tracker moves to the
        // bottom of the strip.
        Color.colorToHSV(color, hsv);
        invalidate();
        if (notify && listener != null) listener.onColorChanged(color);
    }

    private int currentColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else {
            // a square colour field plus the alpha strip below it
            height = (int) (width - stripWidth - gap + (alphaSliderVisible ? stripWidth + gap : 0));
            // AT_MOST caps the computed height. UNSPECIFIED keeps it as computed.
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    private void layoutRects() {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        float fieldBottom = alphaSliderVisible ? bottom - stripWidth - gap : bottom;
        satValRect.set(left, top, right - stripWidth - gap, fieldBottom);
        hueRect.set(right - stripWidth, top, right, fieldBottom);
        // alphaRect is set even when the strip is hidden. Only onDraw and ACTION_DOWN check
        // alphaSliderVisible before using it.
        alphaRect.set(left, bottom - stripWidth, right - stripWidth - gap, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        layoutRects();
        if (satValRect.width() <= 0 || satValRect.height() <= 0) return;
        int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
        Shader value = new LinearGradient(satValRect.left, satValRect.top, satValRect.left, satValRect.bottom,
                Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(satValRect.left, satValRect.top, satValRect.right, satValRect.top,
                Color.WHITE, hueColor, Shader.TileMode.CLAMP);
        // MULTIPLY of the vertical white-to-black gradient and the horizontal white-to-hue
        // gradient gives white at top-left, the pure hue at top-right and black along the bottom.
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(satValRect, paint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(hueRect.left, hueRect.top, hueRect.left, hueRect.bottom,
                hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);

        float x = satValRect.left + hsv[1] * satValRect.width();
        float y = satValRect.top + (1f - hsv[2]) * satValRect.height();
        canvas.drawCircle(x, y, stripWidth / 3, tracker);
        // Inverse of pick's HUE mapping. The tracker is a 4 px bar across the strip.
        float hueY = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
        canvas.drawRect(hueRect.left, hueY - 2, hueRect.right, hueY + 2, tracker);

        if (alphaSliderVisible) {
            paint.setShader(null);
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(alphaRect, paint);
            int rgb = Color.HSVToColor(hsv);
            paint.setShader(new LinearGradient(alphaRect.left, alphaRect.top, alphaRect.right, alphaRect.top,
                    rgb, rgb & 0x00ffffff, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            // Example: alpha 128 gives (1 - 128/255) × width, about the middle of the strip.
            float alphaX = alphaRect.left + (1f - alpha / 255f) * alphaRect.width();
            canvas.drawRect(alphaX - 2, alphaRect.top, alphaX + 2, alphaRect.bottom, tracker);
        }
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                layoutRects();
                if (satValRect.contains(x, y)) target = SAT_VAL;
                else if (hueRect.contains(x, y)) target = HUE;
                else if (alphaSliderVisible && alphaRect.contains(x, y)) target = ALPHA;
                else target = NONE;
                // Stops a scrolling parent from intercepting the drag once it has started in an
                // area.
                if (target != NONE && getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the touch point itself picks
            case MotionEvent.ACTION_MOVE:
                // Returning false on a down outside every area means this view gets no further
                // events of that gesture.
                if (target == NONE) return false;
                pick(x, y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = target != NONE;
                target = NONE;
                return handled;
        }
        return false;
    }

    private void pick(float x, float y) {
        switch (target) {
            case SAT_VAL:
                // Example: field width 200 and a touch 50 px right of its left edge give
                // saturation 0.25. Clamping pins drags outside the field to its edges.
                hsv[1] = clamp((x - satValRect.left) / satValRect.width());
                hsv[2] = 1f - clamp((y - satValRect.top) / satValRect.height());
                break;
            case HUE:
                hsv[0] = 360f * (1f - clamp((y - hueRect.top) / hueRect.height()));
                break;
            case ALPHA:
                // The left edge gives 255 and the right edge 0. The result is rounded to the
                // nearest integer.
                alpha = Math.round(255 * (1f - clamp((x - alphaRect.left) / alphaRect.width())));
                break;
        }
        invalidate();
        // Fires on the down as well as on each move, so the listener hears every step of a drag.
        if (listener != null) listener.onColorChanged(currentColor());
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
