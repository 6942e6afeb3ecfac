/*
 * Runnable bound to one activity that reports a track info failure. It writes no activity fields,
 * so activeLoader and pendingTrack stay as they were.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

/**
 * Runs when track info could not be obtained: removes dialog 3 and tells the user with a long
 * toast.
 */
final class Audioplayer_1596286269_15d1a9cde4_InfoFailedRunnable implements Runnable {
		final Audioplayer_1596286269_15d1a9cde4 owner;
		Audioplayer_1596286269_15d1a9cde4_InfoFailedRunnable(Audioplayer_1596286269_15d1a9cde4 owner) {
			this.owner = owner;
		}
		@Override
		public final void run() {
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
		}
	}
