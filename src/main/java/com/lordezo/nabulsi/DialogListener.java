/*
 * Callback interface through which a loaded track's details reach a dialog.
 */
package com.lordezo.nabulsi;

/**
 * Told, on the main thread, the tags of a track whose info was asked for (null when unreadable).
 */
public interface DialogListener {

    void onTrackDetailsLoaded(TrackDetails details);
}
