/*
 * Reports a failed track-info lookup on an Audio438363 screen; the owner's info fields, task
 * reference and pending item keep their values.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

final class Audio438363_InfoFailedRunnable implements Runnable {
    
	final Audio438363 outer;

	Audio438363_InfoFailedRunnable(Audio438363 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
        // Dialog 3 is removed first, so a failed lookup leaves no dialog open behind the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
	}
}
