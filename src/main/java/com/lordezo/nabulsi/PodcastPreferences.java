/*
 * Reads the player type, which is stored by its enum name in the default shared preferences.
 */
package com.lordezo.nabulsi;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * An unset value means STREAM; a stored name that matches no PlayerType constant makes valueOf
     * throw IllegalArgumentException.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
