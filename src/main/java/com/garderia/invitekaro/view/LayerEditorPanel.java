/*
 * Drives a bottom editing panel for one design element. Vertical drag handles and automatic
 * snapping move a Guideline that positions the panel, and seek bars with plus/minus buttons change
 * the element's rotation and size. A touch listener installed on the element lets it be dragged
 * around the card. show() binds an element through the FrameElement callback and loads its size
 * and angle into the controls, after which seek bar changes and drag releases are written back to
 * it and set the changed flag. Done, reset and delete hide the panel, and done also calls the
 * activity's onPreviewReady when something changed.
 */
package com.garderia.invitekaro.view;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.Guideline;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.garderia.invitekaro.R;
import com.google.android.material.button.MaterialButton;

import org.json.JSONException;

public class LayerEditorPanel implements View.OnClickListener
{
    /**
     * Element being edited; it is null until show() binds one, and the seek bar listener ignores
     * changes while it is null.
     */
    private DesignPreviewActivity2.FrameElement callback;
    private Guideline topGuide;
    /**
     * Current guideline offset in pixels from the top, kept in step with topGuide by
     * moveGuideline; the panel covers guidelineBegin to guidelineBegin + editorHeight.
     */
    private int guidelineBegin;
    /**
     * Last raw Y seen by the top drag handle; each move applies only the difference since this
     * value.
     */
    private int topDragStartY;
    private int editorHeight;
    private int screenHeight;
    private int screenWidth;
    private int proximityThreshold;
    private int layerIndex;
    /**
     * Set on any move of the element and cleared on release, so a tap without movement does not
     * write bounds back.
     */
    private boolean dragged;
    private int dragOffsetX;
    private int dragOffsetY;
    private MaterialButton layerButton;
    private VectorDrawableCompat topLayerIcon;
    private VectorDrawableCompat bottomLayerIcon;
    private TextView angleText;
    private TextView dimensionText;
    private AppCompatSeekBar rotationBar;
    private AppCompatSeekBar dimenBar;
    /**
     * True when the element's size follows its width (seek bar progress is the width in pixels),
     * false when it follows its height.
     */
    private boolean widthLimited;
    private double aspectRatio;
    /**
     * Factors that convert on-screen pixels into a 1080 x 1920 card; with scaledCardWidth 540 the
     * factor is 2, so a 200 px width is shown as 400.
     */
    private double widthScale;
    private double heightScale;
    /**
     * Set by any size, rotation or position change; done asks the activity to refresh the preview
     * only when it is true.
     */
    private boolean changed;
    private View rootView;
    private DesignPreviewActivity2 activity;
    /**
     * Clamp range for guidelineBegin; the maximum is the starting position, where the panel rests
     * at the bottom of the screen.
     */
    private int minGuidelinePos;
    private int maxGuidelinePos;
    private int bottomDragStartY;

    LayerEditorPanel(DesignPreviewActivity2 activity, View view, int layerId)
    {
        rootView = view;
        this.activity = activity;
        layerIndex = layerId;

        Resources resources = activity.getResources();

        // initialize the top guide
        topGuide = view.findViewById(R.id.top_guide);
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Panel height is the screen width / 1.4, rounded: a 1080 px wide screen gives 771.4 +
        // 0.5, truncated to 771.
        editorHeight = (int)((double)screenWidth / 1.4 + 0.5);
        minGuidelinePos = 0;
        // Starts with the panel pushed to the bottom; this starting offset is also the largest the
        // guideline may reach, so dragging can only raise the panel.
        guidelineBegin = maxGuidelinePos = screenHeight - editorHeight + resources.getDimensionPixelSize(R.dimen.editor_bottom_margin);
        topGuide.setGuidelineBegin(maxGuidelinePos);

        // obtain proximity threshold
        proximityThreshold = resources.getDimensionPixelSize(R.dimen.anim_editor_layout_proximity_threshold);

        // add listeners to drag buttons
        view.findViewById(R.id.top_drag).setOnTouchListener(verticalDragListener);
        view.findViewById(R.id.bottom_drag).setOnTouchListener(verticalDragListener);

        // add click listeners
        view.findViewById(R.id.btn_reset).setOnClickListener(this);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.btn_done).setOnClickListener(this);
        view.findViewById(R.id.ar_add).setOnClickListener(this);
        view.findViewById(R.id.ar_substract).setOnClickListener(this);
        view.findViewById(R.id.dimen_add).setOnClickListener(this);
        view.findViewById(R.id.dimen_substract).setOnClickListener(this);

        layerButton = view.findViewById(R.id.btn_tlayer);
        // The layer toggle button is hidden, although its icon is still chosen in show().
        layerButton.setVisibility(View.INVISIBLE);

        // Two theme wrappers tint the same vector icon differently, giving separate drawables for
        // the top and bottom layer states.
        ContextThemeWrapper topLayerWrapper = new ContextThemeWrapper(activity, R.style.TopLayerSelected);
        ContextThemeWrapper bottomLayerWrapper = new ContextThemeWrapper(activity, R.style.BottomLayerSelected);
        topLayerIcon             = VectorDrawableCompat.create(activity.getResources(),
                R.drawable.ic_layer_24dp, topLayerWrapper .getTheme());
        bottomLayerIcon          = VectorDrawableCompat.create(activity.getResources(),
                R.drawable.ic_layer_24dp, bottomLayerWrapper.getTheme());

        angleText = view.findViewById(R.id.angle);
        rotationBar = view.findViewById(R.id.rotation_bar);

        dimensionText = view.findViewById(R.id.dimension);
        dimenBar = view.findViewById(R.id.dimen_bar);

        rotationBar.setOnSeekBarChangeListener(seekBarListener);
        dimenBar.setOnSeekBarChangeListener(seekBarListener);

        widthScale = 1080.0f / activity.scaledCardWidth;
        heightScale = 1920.0f / activity.scaledCardHeight;
    }

    /**
     * Moves the panel out of the way when the dragged element, at top with height, comes within
     * proximityThreshold of it. If the element crosses the line just above the panel, it first
     * tries to push the panel down by the overlap, and when that would pass the limit it forces
     * the panel above the element instead. If the element crosses the line just below the panel,
     * it tries to pull the panel up, and on hitting the limit it forces the panel below the
     * element.
     */
    private void snapToEdges(float top, float height)
    {
        Log.e("HEMLog", "screenHeight : " + this.screenHeight +
                        " editorHeight : " + this.editorHeight +
                        " proximityThreshold : " + this.proximityThreshold +
                        " height : " + height);

        // No snapping happens when the element is taller than the screen minus two panel heights,
        // since there is no room to place the panel clear of it; a 2000 px screen with a 771 px
        // panel leaves 458 px.
        if ((height > screenHeight - 2 * editorHeight)) return;

        // Line proximityThreshold below the panel's bottom edge; an element straddling it triggers
        // the upward move.
        int triggerPoint = guidelineBegin + editorHeight + proximityThreshold;

        if ((top + height > guidelineBegin - proximityThreshold) && (top < guidelineBegin - proximityThreshold)) {
            // This first attempt is unforced, so moveGuideline returns true without moving when
            // the target is out of range; only then is the forced jump to the other side made,
            // clamped to the range.
            if(moveGuideline((int)(top + height - (float)(guidelineBegin - proximityThreshold)), false)) {
                moveGuideline((int) (-height - proximityThreshold - editorHeight), true);
            }
        } else if ((top < triggerPoint) && (top + height > triggerPoint)) {
            if(moveGuideline((int)(top - (float)triggerPoint), false)) {
                moveGuideline((int) (editorHeight + proximityThreshold + height), true);
            }
        }
    }

    /**
     * Shifts the guideline by dy pixels and returns true when the target fell outside
     * minGuidelinePos..maxGuidelinePos. A forced move still applies the clamped value, while an
     * unforced one leaves the guideline unchanged when it fails. Example: begin 1000, max 1200 and
     * dy 300 give 1300, which is clamped to 1200 and reported as failed.
     */
    private boolean moveGuideline(int dy, boolean forced)
    {
        boolean failed;
        int newVal = guidelineBegin + dy;
        if (newVal > maxGuidelinePos) {
            failed = true;
            newVal = maxGuidelinePos;
        } else if (newVal < minGuidelinePos) {
            failed = true;
            newVal = minGuidelinePos;
        } else {
            failed = false;
        }

        if(forced || !failed) {
            guidelineBegin = newVal;
            topGuide.setGuidelineBegin(newVal);
        }

        return failed;
    }

    /**
     * Applies rotation and size from the two seek bars to the bound element and updates the
     * labels; the plus/minus buttons reach here too through incrementProgressBy.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
        {
            // show() clears callback while it sets progress, so loading the controls does not
            // write back to the element.
            if(callback == null) return;

            try{
                int width, height;
                Resources resources = activity.getResources();

                if (seekbar == rotationBar) {
                    callback.setRotation(progress);
                    angleText.setText(resources.getString(R.string.angle, progress));
                    changed = true;
                    return;
                }

                // The other dimension follows from the stored aspect ratio with rounding: with
                // aspect 2 and a width progress of 301, height is 150.5 + 0.5, truncated to 151.
                if (widthLimited) {
                    width = progress;
                    height = (int)(width / aspectRatio + 0.5);
                } else {
                    height = progress;
                    width = (int)(height * aspectRatio + 0.5);
                }

                callback.setSize(width, height);
                // The label shows the size in card units, not screen pixels.
                dimensionText.setText(resources.getString(R.string.width_height,
                        (int) (width * widthScale + 0.5), (int) (height * heightScale + 0.5)));
                changed = true;
            } catch (JSONException ex) {
                Log.e("SELog", "JSONException caught : " + ex.getMessage());
            }
        }

        public void onStartTrackingTouch(SeekBar seekbar)
        {
            // The panel fades to 30% opacity while a control is dragged, so the design behind it
            // stays visible.
            rootView.setAlpha(0.3f);
        }

        public void onStopTrackingTouch(SeekBar seekbar)
        {
            rootView.setAlpha(1.0f);
        }
    };

    /**
     * Moves the panel with either drag handle by the raw Y change since the previous event. Forced
     * moves clamp at the range ends instead of stopping. Raw coordinates are used because the
     * handle itself moves with the panel.
     */
    private View.OnTouchListener verticalDragListener = (v, event) -> {
        int Y = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()) {
                    case R.id.top_drag:
                        topDragStartY = Y;
                        break;
                    case R.id.bottom_drag:
                        bottomDragStartY = Y;
                        break;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                rootView.setAlpha(1.0f);
                break;
            case MotionEvent.ACTION_MOVE:
                switch (v.getId()) {
                    case R.id.top_drag:
                        moveGuideline(Y - topDragStartY, true);
                        topDragStartY = Y;
                        rootView.setAlpha(0.3f);
                        break;
                    case R.id.bottom_drag:
                        moveGuideline(Y - bottomDragStartY, true);
                        bottomDragStartY = Y;
                        rootView.setAlpha(0.3f);
                        break;
                }
                break;
        }
        return true;
    };

    /**
     * Installed on the bound element by show() to drag it. On down it records the finger's offset
     * from the view's margins; on move it repositions the view by margins and lets snapToEdges
     * clear the panel; on release after a drag it reports the new bounds to the element.
     */
    private View.OnTouchListener moveListener = (v, event) -> {
        int X = (int) event.getRawX();
        int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v
                        .getLayoutParams();
                dragOffsetX = X - lParams.leftMargin;
                dragOffsetY = Y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                if(dragged) {
                    dragged = false;
                    if(callback != null) {
                        // Bounds are passed as fractions of the card, with the card's vertical
                        // offset removed from Y; for example, x 270 on a 540 px card gives 0.5.
                        callback.setRelativeBounds(
                                v.getX()/activity.scaledCardWidth,
                                (v.getY() - activity.offsetY)/activity.scaledCardHeight,
                                (float) v.getWidth()/activity.scaledCardWidth,
                                (float) v.getHeight()/activity.scaledCardHeight,
                                true);
                        changed = true;
                    }
                }
                rootView.setAlpha(1.0f);
                break;
            case MotionEvent.ACTION_MOVE:
                rootView.setAlpha(0.3f);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
                        .getLayoutParams();
                layoutParams.topMargin = Y - dragOffsetY;
                // Right-gravity views are positioned through rightMargin, computed as the screen
                // width minus the view's right edge; other views are positioned through
                // leftMargin.
                boolean alignedRight = (layoutParams.gravity == Gravity.RIGHT);
                int newLeft = X - dragOffsetX;

                layoutParams.leftMargin = alignedRight ? 0 : newLeft;
                // Measuring with unspecified specs gives the view's natural width, which the right
                // margin needs.
                v.measure(0, 0);
                layoutParams.rightMargin = alignedRight ?
                        screenWidth - (newLeft + v.getMeasuredWidth()) : 0;

                layoutParams.bottomMargin = 0;
                v.setLayoutParams(layoutParams);
                snapToEdges(layoutParams.topMargin, v.getHeight());
                dragged = true;

                Log.e("Move", String.format("X=%d, Y=%d", X - dragOffsetX, Y - dragOffsetY));
                break;
        }
        rootView.invalidate();
        return true;
    };

    /**
     * Hides the panel and removes the drag listener from the bound element; the element stays
     * bound.
     */
    public void hide()
    {
        rootView.setVisibility(View.GONE);
        if(callback != null) callback.clearTouchListener();
    }

    public boolean isVisible()
    {
        return (rootView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        // Reset only hides the panel and detaches the drag listener without restoring any values,
        // while delete hides it and lets the element remove and recreate itself.
        switch (view.getId()) {
            case R.id.btn_reset:
                rootView.setVisibility(View.GONE);
                if(callback!=null) {
                    callback.clearTouchListener();
                }
                break;
            case R.id.btn_delete:
                rootView.setVisibility(View.GONE);
                if(callback!=null) {
                    callback.deleteAndRecreate();
                }
                break;
            case R.id.btn_done:
                if(changed) activity.onPreviewReady();
                hide();
                break;
            case R.id.btn_tlayer:
                callback.toggleLayer();
                break;
            case R.id.ar_add:
                // Steps of one degree; the resulting progress change runs the seek bar listener,
                // which applies it to the element.
                rotationBar.incrementProgressBy(1);
                break;
            case R.id.ar_substract:
                rotationBar.incrementProgressBy(-1);
                break;
            case R.id.dimen_add:
                dimenBar.incrementProgressBy(1);
                break;
            case R.id.dimen_substract:
                dimenBar.incrementProgressBy(-1);
                break;
        }
    }

    /**
     * Binds an element for editing. It detaches the listener from any previously bound element,
     * attaches moveListener to the new one, and loads its size and angle into the controls before
     * showing the panel.
     */
    public void show(DesignPreviewActivity2.FrameElement callback)
    {
        if(this.callback != null) {
            this.callback.clearTouchListener();
        }

        this.callback = null;
        callback.setTouchListener(LayerEditorPanel.this.moveListener);

        double size[] = callback.getSize();
        // The ratio is width over height, from getSize().
        aspectRatio = size[0] / size[1];

        Resources resources = activity.getResources();

        // An element that is relatively wider than the card is sized by width, with the bar capped
        // at the card width; otherwise it is sized by height, capped at the card height.
        if(aspectRatio > activity.cardAspect) {
            widthLimited = true;
            dimenBar.setMax((int)(activity.scaledCardWidth + 0.5f));
            dimenBar.setProgress((int) size[0]);
        } else {
            widthLimited = false;
            dimenBar.setMax((int)(activity.scaledCardHeight + 0.5f));
            dimenBar.setProgress((int) size[1]);
        }

        int angle = callback.getAngle();
        rotationBar.setProgress(angle);
        // Bound only after the progress values are set, so the listener skipped those changes.
        this.callback = callback;
        angleText.setText(resources.getString(R.string.angle, angle));
        dimensionText.setText(resources.getString(R.string.width_height,
                (int)(size[0] * widthScale + 0.5), (int)(size[1] * heightScale + 0.5)));

        // The top icon is used when the element's layer id equals the index given to the
        // constructor.
        if(layerIndex == callback.getLayerId()) {
            layerButton.setIcon(topLayerIcon);
        } else {
            layerButton.setIcon(bottomLayerIcon);
        }

        rootView.setVisibility(View.VISIBLE);
    }
}
