package com.lordezo.nabulsi;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

/**
 * Screen and theme look-ups shared by the screens.
 */
public final class ThemeUtils {

    /** Preferred width of a whole grid row, in dp. */
    private static final float ROW_WIDTH_DP = 600f;

    private ThemeUtils() {
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The preferred row width in pixels; callers divide it by the column count they want. */
    public static int getColumnWidth(Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_WIDTH_DP,
                context.getResources().getDisplayMetrics()));
    }
}
