/*
 * Reads the theme index from resources and maps an index to its theme name.
 */
package com.normerio.billieeilishbestsongs;

import android.content.Context;

/**
 * The app's theme: its index (R.integer.theme_index) into the names in R.array.theme_names.
 */
final class AppInfo {

    static int getThemeIndex(Context context) {
        return context.getResources().getInteger(R.integer.theme_index);
    }

    static String getThemeName(Context context, int themeIndex) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.theme_names)[themeIndex];
    }
}
