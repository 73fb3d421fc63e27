// Stand-in for the card-slider library's CardSnapHelper (the code also names it by the shrunk
// com.ramotion.cardslider.a_2): settles the nearest card in the middle after a scroll or fling,
// the card CardSliderLayoutManager.Z1() reports as active. attachToRecyclerView is SnapHelper's.
package com.ramotion.cardslider;

import androidx.recyclerview.widget.LinearSnapHelper;

public class CardSnapHelper extends LinearSnapHelper {
}
