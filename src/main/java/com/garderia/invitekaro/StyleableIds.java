package com.garderia.invitekaro;

/**
 * The attribute arrays of the app's custom views, read by index (res/values/attrs.xml keeps each
 * list in index order).
 */
public final class StyleableIds {
    /**
     * These are the same array objects as R.styleable, not copies.
     */
    public static final int[] DividerHalfView = R.styleable.DividerHalfView;
    public static final int[] VideoClipperView = R.styleable.VideoClipperView;
}
