// Stand-in for the card-slider library's CardSnapHelper (the code also names it by the shrunk
// com.ramotion.cardslider.a_2): after a scroll or fling settles the card nearest the active
// position there, the card CardSliderLayoutManager.Z1() reports as active. attachToRecyclerView
// is SnapHelper's.
package com.ramotion.cardslider;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class CardSnapHelper extends LinearSnapHelper {

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        return layoutManager.findViewByPosition(((CardSliderLayoutManager) layoutManager).Z1());
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        return new int[]{((CardSliderLayoutManager) layoutManager).distanceToActive(targetView), 0};
    }
}
