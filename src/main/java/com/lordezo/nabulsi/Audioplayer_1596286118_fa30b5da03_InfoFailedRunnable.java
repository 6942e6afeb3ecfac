/*
 * Runnable that reports a failed track info fetch for this activity. It writes no activity fields,
 * so activeLoader, pendingTrack and the trackInfo values keep whatever they held before.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

/**
 * Closes dialog 3 when track info cannot be fetched.
 */
final class Audioplayer_1596286118_fa30b5da03_InfoFailedRunnable implements Runnable {
    final Audioplayer_1596286118_fa30b5da03 activity;

    Audioplayer_1596286118_fa30b5da03_InfoFailedRunnable(Audioplayer_1596286118_fa30b5da03 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The activity also serves as the toast's Context.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
