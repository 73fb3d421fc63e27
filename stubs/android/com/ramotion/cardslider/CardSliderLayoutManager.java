// Stand-in for the card-slider library's CardSliderLayoutManager: a horizontal list (the cards'
// skid and zoom are not drawn) whose active card is the one at the active position, its left edge
// at activeCardLeft, where CardSnapHelper settles it. As in the library, the first card starts
// there and every card, the last too, can be scrolled there. Shrunk name as the code calls it:
// Z1() = getActiveCardPosition.
package com.ramotion.cardslider;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CardSliderLayoutManager extends LinearLayoutManager {

    private final int activeCardLeft;
    private final int cardWidth;

    /** The library's defaults: the active card 50dp from the left, 148dp wide. */
    public CardSliderLayoutManager(Context context) {
        this((int) (50 * context.getResources().getDisplayMetrics().density),
                (int) (148 * context.getResources().getDisplayMetrics().density), 0);
    }

    /** The gap between the cards only shapes the real slider's look. */
    public CardSliderLayoutManager(int activeCardLeft, int cardWidth, float cardsGap) {
        super(null, HORIZONTAL, false);
        this.activeCardLeft = activeCardLeft;
        this.cardWidth = cardWidth;
    }

    /** The list lays its cards out from the active position on... */
    @Override
    public int getPaddingLeft() {
        return activeCardLeft;
    }

    /** ...and leaves room after the last card for it to reach the active position. */
    @Override
    public int getPaddingRight() {
        return Math.max(0, getWidth() - activeCardLeft - cardWidth);
    }

    /** How far the card's left edge (with its margin) lies right of the active position. */
    int distanceToActive(View card) {
        return getDecoratedLeft(card) - ((RecyclerView.LayoutParams) card.getLayoutParams()).leftMargin - activeCardLeft;
    }

    /** The adapter position of the card nearest the active position, or RecyclerView.NO_POSITION. */
    public int Z1() {
        int best = RecyclerView.NO_POSITION;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int distance = Math.abs(distanceToActive(child));
            if (distance < bestDistance) {
                bestDistance = distance;
                best = getPosition(child);
            }
        }
        return best;
    }
}
