/*
 * Each lookup wraps one attribute in a one-element array and reads index 0 from the TypedArray the
 * theme returns. It then recycles the array before returning the value, so no TypedArray outlives
 * a call.
 */
package com.normerio.billieeilishbestsongs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colors and theme references from the current theme, or from a theme built from a style.
 */
final class ThemeUtils {

    /**
     * The color the context's theme gives attrRes, 0 when it gives none.
     */
    static int resolveColor(Context context, int attrRes) {
        return color(context.getTheme(), attrRes, 0);
    }

    /**
     * The resource (such as a style) the context's theme gives attrRes, 0 when it gives none.
     */
    static int resolveAttr(Context context, int attrRes) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attrRes});
        // The id is read before recycle, because the array must not be touched after that.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * A theme holding only the given style, to read its colors.
     */
    static Resources.Theme getThemeRef(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets this style's values override anything already in the theme, which starts
        // out empty from newTheme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's colorPrimary, 0 when it has none.
     */
    static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, R.attr.colorPrimary, 0);
    }

    /**
     * The theme's android:colorAccent, or fallbackColor when it has none.
     */
    static int getAccentColor(Resources.Theme theme, int fallbackColor) {
        return color(theme, android.R.attr.colorAccent, fallbackColor);
    }

    private static int color(Resources.Theme theme, int attrRes, int fallbackColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attrRes});
        // An attribute that points to a color state list yields that list's default color.
        int color = a.getColor(0, fallbackColor);
        a.recycle();
        return color;
    }
}
