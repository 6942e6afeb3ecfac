package com.lordezo.nabulsi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager loaded a list. */
    static void notifyPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded a list; original is the list before expansion. */
    static void notifyPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
