/*
 * Runnable holding one activity that handles a failed track info fetch by discarding dialog 3 and
 * showing a long toast.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

final class Audioplayer_1596286456_e91cdadb02_InfoFailedRunnable implements Runnable {

	final Audioplayer_1596286456_e91cdadb02 owner;

	Audioplayer_1596286456_e91cdadb02_InfoFailedRunnable(Audioplayer_1596286456_e91cdadb02 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a long toast. The info fields are left unchanged.
		owner.removeDialog(3);
		// The activity is the toast's Context.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
