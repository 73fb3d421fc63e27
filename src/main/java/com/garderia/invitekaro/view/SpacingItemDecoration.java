/*
 * Adds gaps around RecyclerView items. Staggered grids use a rule based on each item's span index,
 * and other grids use a rule based on position modulo spanCount.
 */
package com.garderia.invitekaro.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;
    private boolean staggered;

    public SpacingItemDecoration(int spanCount, int spacing, boolean staggered){
        this.spanCount = spanCount;
        this.staggered = staggered;

        if (staggered) {
            // With spacing 5, staggered mode stores 10; the inner half gap is then (int)(0.5 *
            // 11), which is 5.
            this.spacing = spacing * 2;
        } else {
            this.spacing = spacing;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        if (staggered) {
            int spanIndex = ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
            if (this.spanCount == 2) {
                // With two spans the outer side gets the full gap and the inner side half of it.
                // For a stored spacing of 10, span 0 gets left 10 and right 5, and span 1 gets
                // left 5 and right 10.
                outRect.set((spanIndex == 0 ? this.spacing : (int) (0.5f * (this.spacing + 1))),
                        0,
                        (spanIndex == 0 ? (int)(0.5f * (this.spacing + 1)) : this.spacing),
                        this.spacing);
            } else {
                outRect.set((spanIndex == 0 ? this.spacing : (int) (0.5f * (this.spacing + 1))),
                        0, (spanIndex == 1 ? (int)(0.5f * (this.spacing + 1)) : 0),
                        this.spacing);
            }
        } else {
            // The first column gets no left gap, only the first row gets a top gap, and every item
            // gets a bottom gap. With spanCount 1 every item is column 0.
            outRect.left = column == 0 ? 0 : spacing;
            outRect.right = 0;
            if (position < spanCount) { //top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        }
    }
}
