package com.lordezo.nabulsi;

import android.widget.Toast;

final class Audio438360_InfoFailedRunnable implements Runnable {
    final Audio438360 owner;

    Audio438360_InfoFailedRunnable(Audio438360 audio) {
        owner = audio;
    }

    /**
     * Removes dialog 3 and reports the failure in a long toast.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info,1).show();
    }
}
