// Stand-in for the speed-dial library's SpeedDialView: a main button that opens and closes a list
// of action items (a label and an image button each; the item's view has the item's id). Tapping
// an item tells the listener, and the list closes unless the listener returns true.
// Shrunk name as the code calls it: d(item) = addActionItem.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpeedDialView extends LinearLayout {

    public interface OnActionSelectedListener {
        boolean onActionSelected(SpeedDialActionItem actionItem);
    }

    private Button mainButton;
    private boolean open;
    private OnActionSelectedListener listener;

    public SpeedDialView(Context context) {
        super(context);
        init();
    }

    public SpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeedDialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
        mainButton = new Button(getContext());
        mainButton.setText("+");
        mainButton.setOnClickListener(v -> setOpen(!open));
        addView(mainButton);
    }

    public void d(SpeedDialActionItem item) {
        LinearLayout row = new LinearLayout(getContext());
        row.setId(item.r());
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        if (item.labelRes != 0) {
            TextView label = new TextView(getContext());
            label.setText(item.labelRes);
            row.addView(label);
        }
        ImageButton fab = new ImageButton(getContext());
        fab.setImageResource(item.fabImageRes);
        if (item.fabBackgroundColor != null) {
            fab.setBackgroundColor(item.fabBackgroundColor);
        }
        row.addView(fab);
        View.OnClickListener select = v -> {
            if (listener == null || !listener.onActionSelected(item)) {
                setOpen(false);
            }
        };
        row.setOnClickListener(select);
        fab.setOnClickListener(select);
        row.setVisibility(open ? VISIBLE : GONE);
        addView(row, indexOfChild(mainButton));
    }

    public void setOnActionSelectedListener(OnActionSelectedListener listener) {
        this.listener = listener;
    }

    private void setOpen(boolean open) {
        this.open = open;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mainButton) {
                child.setVisibility(open ? VISIBLE : GONE);
            }
        }
        mainButton.setText(open ? "\u00d7" : "+");
    }
}
