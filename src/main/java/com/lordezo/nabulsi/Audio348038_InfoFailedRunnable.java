/*
 * Ends a failed lookup by removing dialog 3 and showing a long toast; the owner's info fields stay
 * as they were.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

final class Audio348038_InfoFailedRunnable implements Runnable {
	final Audio348038 owner;
	
	Audio348038_InfoFailedRunnable (Audio348038 m)
	{
		owner = m;
	}
		
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
