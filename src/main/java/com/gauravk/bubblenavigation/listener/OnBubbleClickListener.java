/*
 * Callback receiving a clicked view together with its integer position.
 */
package com.gauravk.bubblenavigation.listener;

import android.view.View;

public interface OnBubbleClickListener {
    void onItemClick(View v, int position);
}
