/*
 * Static helpers that resolve theme attributes against a context's theme, each with a fallback
 * when the theme leaves the attribute unset.
 */
package com.pelvitix.mckekeloffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    // The style resource an attribute points at, or 0 when the theme does not set it.
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the id is that of the final resource, not of an
        // attribute in between.
        if(context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Passing the returned wrapper to the getters here makes them read from themeResId layered
     * over the given context.
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    public static int getSecondaryTextColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, Color.TRANSPARENT);
    }

    /**
     * Looks up a one-element array, so the value sits at index 0; recycle in finally hands the
     * TypedArray back also when getColor throws.
     */
    private static int getColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
