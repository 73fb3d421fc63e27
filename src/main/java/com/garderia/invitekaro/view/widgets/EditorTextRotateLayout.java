package com.garderia.invitekaro.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garderia.invitekaro.R;

/**
 * The text editor's rotate tool: an angle label over a 0-360 degree slider. Moving the slider
 * reports the angle to the listener; setRotation only shows a text's saved angle.
 */
public class EditorTextRotateLayout extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public interface OnTextRotateListener {
        void onRotationChanged(int rotation);

        /** The editor fades while the slider is dragged, so the text under it stays visible. */
        void setDimmed(boolean dimmed);
    }

    private final TextView angleText;
    private final SeekBar rotationBar;
    private OnTextRotateListener listener;

    public EditorTextRotateLayout(Context context) {
        this(context, null);
    }

    public EditorTextRotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        angleText = new TextView(context);
        rotationBar = new SeekBar(context);
        // With a max of 360, the user can pick 360 as well as 0, but setRotation never sets 360.
        rotationBar.setMax(360);
        rotationBar.setOnSeekBarChangeListener(this);
        addView(angleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(rotationBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        showAngle(0);
    }

    public void setOnTextRotateListener(OnTextRotateListener listener) {
        this.listener = listener;
    }

    /** Puts the slider at the angle (degrees, taken modulo 360) without reporting it. */
    public void setRotation(int rotation) {
        // Java's % keeps the dividend's sign, so adding 360 before the second modulo maps any int
        // into 0..359: -90 gives 270, 450 gives 90.
        int angle = ((rotation % 360) + 360) % 360;
        rotationBar.setProgress(angle);
        showAngle(angle);
    }

    private void showAngle(int angle) {
        angleText.setText(getResources().getString(R.string.angle, angle));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        showAngle(progress);
        // Only drags report. setRotation's setProgress also lands here, with fromUser false, so it
        // updates the label but tells the listener nothing.
        if (fromUser && listener != null) listener.onRotationChanged(progress);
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
