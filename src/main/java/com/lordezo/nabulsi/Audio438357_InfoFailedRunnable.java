package com.lordezo.nabulsi;

import android.widget.Toast;

final class Audio438357_InfoFailedRunnable implements Runnable {
    final Audio438357 owner;

    Audio438357_InfoFailedRunnable(Audio438357 audio) {
        owner = audio;
    }

    /**
     * Removes dialog 3 and reports the failure in a long toast.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
