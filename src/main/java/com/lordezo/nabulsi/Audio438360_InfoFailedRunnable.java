/*
 * Ends a failed track-info lookup on an Audio438360 screen; the owner's info fields, task
 * reference and pending item keep their values.
 */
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
        owner.removeDialog(Audio438360.DIALOG_WAIT_FOR_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
