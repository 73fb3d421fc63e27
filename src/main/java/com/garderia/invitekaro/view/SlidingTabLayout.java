/*
 * setViewPager builds one TextView per adapter page inside a TabStrip and registers a page-change
 * listener. As the pager scrolls, the listener updates the strip's position and offset, which
 * onDraw reads to place the indicator, and scrolls this view so the current tab stays near the
 * left edge. When a page is selected, the listener marks that tab's view selected and clears the
 * rest. setViewPager also calls the listener directly, so the tabs reflect the pager's current
 * page straight away.
 */
package com.garderia.invitekaro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Scrollable row of tab titles over a ViewPager: one title per page of the pager's adapter, a tap
 * on a title shows that page, and a line under the selected title follows the pager as it
 * scrolls. Written from its callers (EffectsSheet, CardTemplateActivity, DiscoverFragment).
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * The strip is the scroll view's only child and holds the tab views in page order.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;

    /**
     * A single listener instance is kept so it can be removed from a previous pager.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The pager can report a position the tabs don't cover if the adapter changed after
            // setViewPager; such positions are ignored.
            if (position < tabStrip.getChildCount()) {
                tabStrip.onPageScrolled(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                // Exactly one tab, the one at position, ends up selected; every other tab is
                // cleared.
                tabStrip.getChildAt(i).setSelected(i == position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With fillViewport on, the strip stretches to the full width when the tabs are narrower
        // than the view.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Colour of the line under the selected tab. */
    public void setSelectedIndicatorColors(int color) {
        tabStrip.indicatorPaint.setColor(color);
        tabStrip.invalidate();
    }

    /**
     * Makes one tab per page the pager's adapter has now, with titles in textColor, and follows
     * the pager from then on. Called again after the adapter's pages change.
     */
    public void setViewPager(ViewPager pager, int textColor) {
        if (viewPager != null) {
            // Detaching from the old pager keeps repeated calls from leaving several listeners
            // behind.
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        // Tabs are rebuilt from scratch on each call; a null pager leaves an empty row with no
        // listener attached.
        tabStrip.removeAllViews();
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(pageChangeListener);
        PagerAdapter adapter = pager.getAdapter();
        // A pager without an adapter gets no tabs.
        int count = (adapter == null) ? 0 : adapter.getCount();
        int padding = dp(16);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setTextColor(textColor);
            tab.setGravity(Gravity.CENTER);
            tab.setAllCaps(true);
            tab.setPadding(padding, dp(12), padding, dp(12));
            final int position = i;
            // The click reads the viewPager field when it fires, so the tap goes to whichever
            // pager is current at that moment.
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        int current = pager.getCurrentItem();
        // Calling the listener directly marks the current page's tab without waiting for a page
        // change.
        pageChangeListener.onPageSelected(current);
        // The bound check skips the indicator when there are no tabs, for example a count of 0
        // with current item 0.
        if (current < count) {
            tabStrip.onPageScrolled(current, 0f);
        }
    }

    private void scrollToTab(int position, float positionOffset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null) {
            // For a tab at left 200 px, 120 px wide, with offset 0.5, x is 260. At density 2.0 the
            // view scrolls to 260 - 48 = 212.
            int x = tab.getLeft() + (int) (positionOffset * tab.getWidth());
            // The scroll is clamped at 0, so the first tab never scrolls past the left edge.
            scrollTo(Math.max(0, x - dp(24)), 0);
        }
    }

    private int dp(int value) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()) + 0.5f);
    }

    /** The row of tabs; draws the selection line under the selected tab, moved by the offset. */
    private static class TabStrip extends LinearLayout {
        /**
         * The paint stays at its default colour until setSelectedIndicatorColors is called.
         */
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing back on so the indicator
            // appears.
            setWillNotDraw(false);
            setOrientation(HORIZONTAL);
            indicatorHeight = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                    context.getResources().getDisplayMetrics()) + 0.5f);
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // There is no child when there are no tabs or the position is past the last tab; then
            // nothing is drawn.
            View selected = getChildAt(selectedPosition);
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // Both edges slide toward the next tab in proportion to the offset. For example, a
            // left edge of 0 with the next tab's left at 100 and offset 0.25 draws from 25. The
            // line's width also changes between the two tabs' widths.
            if (selectionOffset > 0f && next != null) {
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            // The indicator sits along the strip's bottom edge, indicatorHeight tall.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}
