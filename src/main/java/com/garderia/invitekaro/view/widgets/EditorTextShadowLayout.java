package com.garderia.invitekaro.view.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.garderia.invitekaro.colorpicker.ColorPanelView;

/**
 * The text editor's shadow tool: a shadow-size slider and a row of colour swatches. A size or
 * colour the user picks is reported to the listener together with the other value.
 */
public class EditorTextShadowLayout extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public interface OnTextShadowChangeListener {
        void onShadowChanged(int progress, int color);

        /** The editor fades while the slider is dragged, so the text under it stays visible. */
        void setDimmed(boolean dimmed);
    }

    private static final int MAX_SHADOW = 30;

    private final SeekBar sizeBar;
    private final LinearLayout swatches;
    private int shadowColor = Color.BLACK;
    private OnTextShadowChangeListener listener;

    public EditorTextShadowLayout(Context context) {
        this(context, null);
    }

    public EditorTextShadowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        sizeBar = new SeekBar(context);
        sizeBar.setMax(MAX_SHADOW);
        sizeBar.setOnSeekBarChangeListener(this);
        addView(sizeBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        swatches = new LinearLayout(context);
        swatches.setOrientation(HORIZONTAL);
        scroller.addView(swatches);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnTextShadowChangeListener(OnTextShadowChangeListener listener) {
        this.listener = listener;
    }

    /** One swatch per colour; tapping one colours the shadow. */
    public void setColorPanel(int[] colors) {
        // Earlier swatches are removed, so calling this again replaces the row instead of adding
        // to it.
        swatches.removeAllViews();
        // The swatch is 36dp. At density 3 that is 108 px, with size / 8 = 13 px of padding on
        // each side (integer division).
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, getResources().getDisplayMetrics());
        for (int color : colors) {
            ColorPanelView swatch = new ColorPanelView(getContext());
            swatch.setColor(color);
            swatch.setPadding(size / 8, size / 8, size / 8, size / 8);
            // The lambda captures this iteration's colour, so each swatch sets its own.
            swatch.setOnClickListener(v -> {
                shadowColor = color;
                notifyChange();
            });
            swatches.addView(swatch, new LayoutParams(size, size));
        }
    }

    /** With reset, goes back to no shadow in black, ready for the next text's values. */
    public void setRestShadow(boolean reset) {
        if (reset) {
            shadowColor = Color.BLACK;
            // A setProgress from code reaches onProgressChanged with fromUser false, so this reset
            // reports nothing.
            sizeBar.setProgress(0);
        }
    }

    /** Shows a text's saved shadow size without reporting it. */
    public void setTextShadow(int shadow) {
        // The size is held to 0..MAX_SHADOW: a saved 45 shows as 30, and -2 as 0.
        sizeBar.setProgress(Math.max(0, Math.min(MAX_SHADOW, shadow)));
    }

    /** Shows a text's saved shadow colour ("#rrggbb" or "#aarrggbb"); a blank or bad one is kept as is. */
    public void setShadowColor(String color) {
        if (color == null || color.trim().isEmpty()) return;
        try {
            // Only the field changes and nothing is reported. The next size change or swatch tap
            // sends this colour.
            shadowColor = Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            // not a colour: the current one stays
        }
    }

    /** Opening the tool on a text without shadow gives it this shadow size at once. */
    public void setDefaultShadow(int shadow) {
        // This runs only while the slider is at 0, so a size shown earlier by setTextShadow is
        // kept. Unlike setTextShadow, this path reports.
        if (sizeBar.getProgress() == 0) {
            setTextShadow(shadow);
            notifyChange();
        }
    }

    private void notifyChange() {
        // Both values always go together, so a swatch tap sends the current size and a drag sends
        // the current colour.
        if (listener != null) listener.onShadowChanged(sizeBar.getProgress(), shadowColor);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Sizes set from code (setTextShadow, reset) are not echoed back to the listener.
        if (fromUser) notifyChange();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.setDimmed(true);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.setDimmed(false);
    }
}
