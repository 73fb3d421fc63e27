// Stand-in for the bubble-navigation library's BubbleNavigationLinearView: a LinearLayout whose
// child views are the tabs. A tap on a tab makes it the active (selected) one and tells the
// listener; setCurrentActiveItem only moves the selection.
package com.gauravk.bubblenavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gauravk.bubblenavigation.listener.OnBubbleClickListener;

public class BubbleNavigationLinearView extends LinearLayout {

    private OnBubbleClickListener listener;
    private int activePosition;

    public BubbleNavigationLinearView(Context context) {
        super(context);
    }

    public BubbleNavigationLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleNavigationLinearView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setSelected(indexOfChild(child) == activePosition);
        child.setOnClickListener(v -> {
            int position = indexOfChild(v);
            setCurrentActiveItem(position);
            if (listener != null) {
                listener.onItemClick(v, position);
            }
        });
    }

    public void setNavigationChangeListener(OnBubbleClickListener listener) {
        this.listener = listener;
    }

    public void setCurrentActiveItem(int position) {
        activePosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public int getCurrentActiveItemPosition() {
        return activePosition;
    }
}
