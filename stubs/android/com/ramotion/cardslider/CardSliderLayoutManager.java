// Stand-in for the card-slider library's CardSliderLayoutManager: a horizontal list (the cards'
// skid and zoom are not drawn) whose active card is the one nearest the middle, where
// CardSnapHelper settles it. Shrunk name as the code calls it: Z1() = getActiveCardPosition.
package com.ramotion.cardslider;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CardSliderLayoutManager extends LinearLayoutManager {

    public CardSliderLayoutManager(Context context) {
        super(context, HORIZONTAL, false);
    }

    /** The active card's left edge, the card width and the gap only shape the real slider's look. */
    public CardSliderLayoutManager(int activeCardLeft, int cardWidth, float cardsGap) {
        super(null, HORIZONTAL, false);
    }

    /** The adapter position of the card nearest the middle, or RecyclerView.NO_POSITION. */
    public int Z1() {
        int middle = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
        int best = RecyclerView.NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2 - middle);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getPosition(child);
            }
        }
        return best;
    }
}
