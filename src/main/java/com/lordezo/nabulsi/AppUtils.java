/*
 * Looks up the app's label for display, either from its string resource or from the package
 * manager.
 */
package com.lordezo.nabulsi;

import android.content.Context;

/**
 * The app's own label.
 */
final class AppUtils {

    private AppUtils() {
    }

    /** The string resource of the app's label, 0 when it has none. */
    static int getAppLabelRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The label from its resource, or as the package manager gives it when there is no resource. */
    static String getAppLabel(Context context, int labelRes) {
        // Both 0 and -1 count as no resource, so either one falls back to the package manager.
        return labelRes != 0 && labelRes != -1 ? context.getString(labelRes)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
