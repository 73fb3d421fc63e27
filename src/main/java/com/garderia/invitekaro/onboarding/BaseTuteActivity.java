package com.garderia.invitekaro.onboarding;

import android.animation.ArgbEvaluator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garderia.invitekaro.AppResourceManager;
import com.garderia.invitekaro.R;
import com.nightonke.wowoviewpager.WoWoViewPager;

/**
 * Base of the animated onboarding tutorials. The layout holds the tutorial's views and a
 * WoWoViewPager (id pager) of getPageCount() empty pages; swiping or "next" moves the pager, and
 * the subclasses tie their views' animations to its pages. Page 0 is the cover: showFirstPage
 * moves on to page 1 after a delay, and "next" on the last page closes the tutorial.
 */
public abstract class BaseTuteActivity extends AppCompatActivity {

    protected WoWoViewPager viewPager;
    /** Screen width in pixels: how far views slide in and out sideways. */
    protected int screenWidth;
    /** Screen height in pixels: how far bars slide in and out at the bottom. */
    protected float barOffset;

    protected abstract int getLayoutId();

    protected abstract int getPageCount();

    /**
     * Colour resources of the pager background, one per page. While paging between two pages that
     * both have one, the background blends from the first to the second; elsewhere it stays.
     */
    protected abstract Integer[] getPageBackgroundColors();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before the pager lookup and before subclasses' onCreate code
        // finds their views.
        setContentView(getLayoutId());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        // Kept as a float for the bar animations.
        barOffset = metrics.heightPixels;

        // Every tutorial layout must have a WoWoViewPager with id pager.
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return getPageCount();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Pages are blank views. What shows on screen is the tutorial's own views,
                // animated as the pager moves.
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        final ArgbEvaluator blend = new ArgbEvaluator();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // The array is read on every scroll event. The bound check leaves pages beyond the
                // array's end without a blend.
                Integer[] colors = getPageBackgroundColors();
                if (position + 1 < colors.length) {
                    int from = ContextCompat.getColor(BaseTuteActivity.this, colors[position]);
                    int to = ContextCompat.getColor(BaseTuteActivity.this, colors[position + 1]);
                    // offset 0 gives the colour of page position, and offsets near 1 approach the
                    // next page's colour.
                    viewPager.setBackgroundColor((int) blend.evaluate(offset, from, to));
                }
            }
        });
        // Attach must come before subclasses use PagerHelper. The helper then points at this
        // tutorial's pager.
        PagerHelper.attach(viewPager);
    }

    /** Moves to the next page, or closes the tutorial on the last one. */
    protected void goToNext() {
        int next = viewPager.getCurrentItem() + 1;
        if (next < getPageCount()) {
            viewPager.setCurrentItem(next, true);
        } else {
            finish();
        }
    }

    /** After delayMillis, moves from the cover (page 0) to the first page, unless already paged on. */
    protected void showFirstPage(int delayMillis) {
        viewPager.postDelayed(() -> {
            // Runs on the main thread. It skips the move if the user has already swiped past the
            // cover.
            if (viewPager.getCurrentItem() == 0) viewPager.setCurrentItem(1, true);
        }, delayMillis);
    }

    /** The app's title font. */
    protected Typeface getTitleTypeface() {
        return AppResourceManager.getInstance(this).getFont(0);
    }

    protected Typeface getBodyTypeface() {
        return Typeface.DEFAULT;
    }
}
