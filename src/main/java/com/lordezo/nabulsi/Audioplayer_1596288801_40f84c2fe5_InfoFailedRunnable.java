/*
 * Failure handler for one player activity. It changes no fields, so activeLoader, pendingTrack and
 * the trackInfo values keep their contents.
 */
package com.lordezo.nabulsi;

import android.widget.Toast;

/**
 * Fallback run when track info cannot be fetched.
 */
final class Audioplayer_1596288801_40f84c2fe5_InfoFailedRunnable implements Runnable {
	   
	final Audioplayer_1596288801_40f84c2fe5 outer;
	    
	Audioplayer_1596288801_40f84c2fe5_InfoFailedRunnable(Audioplayer_1596288801_40f84c2fe5 outer) {
		this.outer = outer;
	}
	    
	/** Dismisses the progress dialog and reports that the track info could not be loaded. */
	@Override
	public final void run() {
		// removeDialog discards dialog 3 rather than hiding it, so the dialog would be rebuilt if
		// shown again.
		outer.removeDialog(3);
		// Uses outer as the Toast context, so it shows only while that activity exists.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	        
}
