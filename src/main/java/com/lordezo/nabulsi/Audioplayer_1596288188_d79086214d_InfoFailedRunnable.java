package com.lordezo.nabulsi;

import android.widget.Toast;

/*
 * Retrieval of track details failed:
 */
final class Audioplayer_1596288188_d79086214d_InfoFailedRunnable implements Runnable {
	final Audioplayer_1596288188_d79086214d this$0;

	Audioplayer_1596288188_d79086214d_InfoFailedRunnable(Audioplayer_1596288188_d79086214d this$0) {
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 before the toast, so it does not stay open after the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
