/*
 * Draws the colour as a circle centred in the view, sized to the smaller of the padded width and
 * height, with a stroked border. Each setter stores its value and invalidates, so onDraw repaints
 * with it. A colour that is not fully opaque gets a white disc with a light grey left half drawn
 * beneath it.
 */
package com.garderia.invitekaro.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

/**
 * A round colour swatch with a border. Translucent colours are drawn over a half grey backing so
 * their transparency shows; a long press names the colour.
 */
public class ColorPanelView extends View {

    private int color = Color.BLACK;
    private int borderColor = 0xFF6E6E6E;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * One density-independent pixel in screen pixels, computed once; it is both the border stroke
     * width and the amount taken off the radius so the stroke stays inside the padded area.
     */
    private final float borderWidth;

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(borderWidth);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public int getBorderColor() {
        return borderColor;
    }

    /** Shows the colour as #AARRGGBB. */
    public void handleLongClick() {
        // %08X pads to eight hex digits, so alpha stays visible: opaque red 0xFFFF0000 shows as
        // #FFFF0000, and 0x0000FF00 keeps its leading zeros as #0000FF00.
        Toast.makeText(getContext(), String.format("#%08X", color), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Example: width 100, height 80, no padding, border 2 px gives min(100, 80) / 2 - 2 = 38.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - borderWidth;
        // Nothing is drawn when padding and border leave no room for the circle.
        if (radius <= 0) return;
        if (Color.alpha(color) != 0xff) {
            fill.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius, fill);
            fill.setColor(Color.LTGRAY);
            // Start 90 and sweep 180 with useCenter true fill the half from the bottom round to
            // the top through the left side, which is the grey half of the backing.
            canvas.drawArc(cx - radius, cy - radius, cx + radius, cy + radius, 90, 180, true, fill);
        }
        fill.setColor(color);
        canvas.drawCircle(cx, cy, radius, fill);
        border.setColor(borderColor);
        canvas.drawCircle(cx, cy, radius, border);
    }
}
