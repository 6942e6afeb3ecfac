/*
 * Runnable for one activity that handles a failed details retrieval. It writes no activity fields,
 * so activeLoader, pendingTrack and the trackInfo values stay as they were.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

/*
 * Retrieval of track details failed:
 */
final class Audioplayer_1596288188_d79086214d_InfoFailedRunnable implements Runnable {
	final Audioplayer_1596288188_d79086214d owner;

	Audioplayer_1596288188_d79086214d_InfoFailedRunnable(Audioplayer_1596288188_d79086214d owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast, so it does not stay open after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
