/*
 * Two touch handlers split the drag. onInterceptTouchEvent lets gestures reach the list until the
 * finger has moved down past the touch slop while the list cannot scroll further up, then claims
 * the gesture. From then on onTouchEvent moves the list and, on release, either starts a refresh
 * or springs back. Both handlers and setRefreshing share the pulling, refreshing and pullDistance
 * fields. While refreshing is true, neither handler touches the gesture. setAtRest only reports
 * real changes.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps one scrolling list (CardGridFragment, CardListFragment, PurchaseFragment). Dragging down
 * while the list is at its top pulls the list down under a spinner; let go past the trigger
 * distance, it refreshes: the spinner stays and the listener's onRefresh runs until the caller
 * sets refreshing off. The listener also hears, with this view's index id, when the view leaves
 * its rest state (false: pulled or refreshing) and when it is back at rest (true).
 * Written from its callers.
 */
public class PullToRefreshView extends FrameLayout {

    /**
     * The inherited onItemStateChanged is what setAtRest calls to report leaving and returning to
     * rest.
     */
    public interface OnRefreshListener extends ItemStateListener {
        void onRefresh();
    }

    private final ProgressBar spinner;
    /**
     * At density 2.0 this is 128 px. Because the list follows half the finger's travel, the finger
     * must move 256 px from where it went down.
     */
    private final int triggerDistance;
    private final int touchSlop;
    private OnRefreshListener listener;
    private int indexId;
    private boolean refreshing;
    /**
     * Starting at true makes the first pull report false.
     */
    private boolean atRest = true;
    private boolean pulling;
    private float downY;
    /**
     * The list's current downward translation in pixels; only moveList writes it.
     */
    private float pullDistance;

    public PullToRefreshView(Context context) {
        this(context, null);
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Adding 0.5 before the cast rounds the positive pixel size to the nearest whole pixel.
        triggerDistance = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                getResources().getDisplayMetrics()) + 0.5f);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.GONE);
        int size = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics()) + 0.5f);
        // The spinner is added in the constructor, before any inflated child, so it sits at the
        // top, centred, above the list's area.
        addView(spinner, new LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // After inflation the spinner is moved to the end of the child order so it draws above the
        // list; getList still skips it by identity.
        spinner.bringToFront();
    }

    public void setIndexId(int indexId) {
        this.indexId = indexId;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Shows or hides the refresh spinner; switching it off moves the list back to its place. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing) {
            // Math.max keeps a list pulled past the trigger where it is, while a refresh started
            // by code with pullDistance 0 moves the list down to triggerDistance.
            moveList(Math.max(pullDistance, triggerDistance));
            spinner.setVisibility(View.VISIBLE);
            setAtRest(false);
        } else if (!pulling) {
            moveList(0);
            spinner.setVisibility(View.GONE);
            setAtRest(true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down event normally goes on to the list, but the interceptor sees it first,
                // so downY is recorded here.
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                View list = getList();
                // canScrollVertically(-1) is true while the list can still scroll up. Only a
                // downward move larger than the slop with the list at its top starts a pull. With
                // no list child, any such move starts one.
                if (ev.getY() - downY > touchSlop && (list == null || !list.canScrollVertically(-1))) {
                    pulling = true;
                    setAtRest(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                break;
        }
        // Returning true takes over the rest of the gesture: the list gets ACTION_CANCEL and later
        // events come to onTouchEvent.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Returning true keeps the events coming when no child took the down, for example
                // a touch on an empty area.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    // This covers gestures that reach this view without being intercepted first.
                    pulling = ev.getY() - downY > touchSlop;
                    if (pulling) setAtRest(false);
                }
                if (pulling) {
                    // the list follows half the finger's travel
                    moveList(Math.max(0f, (ev.getY() - downY) * 0.5f));
                    spinner.setVisibility(View.VISIBLE);
                    // Alpha grows with the pull: 64 px of a 128 px trigger gives 0.5, capped at 1.
                    spinner.setAlpha(Math.min(1f, pullDistance / triggerDistance));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only ACTION_UP can trigger, so a cancelled gesture never refreshes. A release at
                // pullDistance 130 against a trigger of 128 refreshes.
                boolean trigger = pulling && pullDistance >= triggerDistance
                        && ev.getActionMasked() == MotionEvent.ACTION_UP;
                // pulling is cleared before setRefreshing, because setRefreshing(false) does
                // nothing while pulling is true.
                pulling = false;
                spinner.setAlpha(1f);
                if (trigger) {
                    // Refreshing is switched on before onRefresh runs, so a listener that calls
                    // setRefreshing(false) at once still ends the refresh.
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                } else {
                    setRefreshing(false);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private View getList() {
        // The first child that is not the spinner counts as the list; any further children are
        // never moved.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != spinner) return getChildAt(i);
        }
        return null;
    }

    private void moveList(float distance) {
        pullDistance = distance;
        View list = getList();
        // Translation moves where the list draws and takes touches, not its layout position.
        if (list != null) list.setTranslationY(distance);
    }

    private void setAtRest(boolean rest) {
        // Repeated calls with the same value are ignored, so the listener hears each change once.
        if (atRest != rest) {
            atRest = rest;
            if (listener != null) listener.onItemStateChanged(indexId, rest);
        }
    }
}
