package com.lordezo.nabulsi;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads service: it shows no ad and leaves the screens' ad container empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a content ad into the container; shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** Would fetch fresh ads on the next load; there are none. */
    public static void refresh() {
    }
}
