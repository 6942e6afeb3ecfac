/*
 * Ends a failed track-info lookup; unlike the other callbacks, it leaves the owner's info fields,
 * task reference and pending item untouched.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

final class Audio438357_InfoFailedRunnable implements Runnable {
    final Audio438357 owner;

    Audio438357_InfoFailedRunnable(Audio438357 audio) {
        owner = audio;
    }

    /**
     * Removes the progress dialog and reports the failure in a long toast.
     */
    @Override
    public void run() {
        owner.removeDialog(Audio438357.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
