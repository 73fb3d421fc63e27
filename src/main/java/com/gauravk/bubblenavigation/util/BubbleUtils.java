/*
 * Two color helpers: one reads the current theme's accent color, the other tints a drawable in a
 * way that depends on the API level.
 */
package com.gauravk.bubblenavigation.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import com.gauravk.bubblenavigation.R;

public class BubbleUtils {
    public static int getAccentColor(Context context) {
        TypedValue tv = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The true argument follows references, so tv.data holds the final color value rather than
        // a resource reference.
        theme.resolveAttribute(R.attr.colorAccent, tv, true);

        return tv.data;
    }

    /**
     * Tints the given Drawable.
     */
    static public void tintDrawable(final Drawable toTint, final int color) {
        // A null drawable is ignored without error.
        if (toTint == null) {
            return;
        }

        // setTint exists from API 21; older versions fall back to a color filter applied over the
        // drawable's pixels with SRC_ATOP.
        if (Build.VERSION.SDK_INT >= 21) {
            toTint.setTint(color);
        } else {
            toTint.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }
}
