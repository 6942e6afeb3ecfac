/*
 * Static helpers that read the screen size class, convert the fixed row width to pixels and
 * resolve theme attributes. Together with getThemedContext, the icon-colour methods derive an
 * active colour and a faded colour for any theme.
 */
package com.lordezo.nabulsi;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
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
        // Masks the size bits out of screenLayout; large and xlarge both count, since their
        // constants sort above normal.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The preferred row width in pixels; callers divide it by the column count they want. */
    public static int getColumnWidth(Context context) {
        // Scales 600 dp by the display density, e.g. 1200 px at a density of 2.0, rounded to the
        // nearest pixel.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_WIDTH_DP,
                context.getResources().getDisplayMetrics()));
    }

    /** The resource a theme attribute points to, 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour a theme attribute gives. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        // An unset attribute gives 0; the TypedArray is recycled so the pooled array is handed
        // back.
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the theme, which icons on it take. */
    public static int getIconColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour faded, for a control that is off. */
    public static int getInactiveIconColor(Context themed, int activeColor) {
        // Keeps the RGB bits and replaces the alpha with 0x60, about 38% opaque, e.g. 0xFF212121
        // becomes 0x60212121; the input's own alpha is discarded.
        return (activeColor & 0x00FFFFFF) | 0x60000000;
    }
}
