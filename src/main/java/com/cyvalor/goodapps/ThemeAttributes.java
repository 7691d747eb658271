/*
 * Resolves single theme attributes by obtaining a one-element TypedArray from a context and
 * recycling it in a finally block. Bar colours come from a context wrapped by getThemedContext, so
 * values from the overlay take precedence. getInactiveColor mixes a given colour with that
 * context's colorPrimary.
 */
package com.cyvalor.goodapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the app's theme, and from a theme overlay (the toolbar's)
 * through the themed context that getThemedContext returns.
 */
public class ThemeAttributes {

    /** The resource id a theme attribute points to, or 0 when the theme does not set it. */
    public static int getResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            // Returns the array to the framework's pool; the finally block makes this happen even
            // when the read throws.
            a.recycle();
        }
    }

    /** The context's theme with the given theme (overlay) applied on top. */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The text colour that stands out on the themed context's bars (its primary text colour). */
    public static int getContrastColor(Context themedContext) {
        // When textColorPrimary points to a ColorStateList, TypedArray.getColor returns that
        // list's default colour.
        return getColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** A dimmed form of activeColor: halfway between it and the themed context's bar colour. */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        // A ratio of 0.5 averages each channel, with fractions truncated. Blending 0xFFFFFFFF with
        // 0xFF000000 gives 0xFF7F7F7F.
        return ColorUtils.blendARGB(activeColor, getColor(themedContext, R.attr.colorPrimary), 0.5f);
    }

    /** The colour a theme attribute gives, or 0 when the theme does not set it. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // A missing attribute yields 0, which is fully transparent black.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
