/*
 * Runs on the player screen when track info could not be fetched: it removes the dialog with id 3
 * and shows a long toast saying so.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

final class Audioplayer_1596288923_ac3d922e70_InfoFailedRunnable implements Runnable {
	final Audioplayer_1596288923_ac3d922e70 audioplayer;

	Audioplayer_1596288923_ac3d922e70_InfoFailedRunnable(Audioplayer_1596288923_ac3d922e70 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
