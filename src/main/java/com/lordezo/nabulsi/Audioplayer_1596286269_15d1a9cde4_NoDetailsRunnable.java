package com.lordezo.nabulsi;

/**
 * Fallback used when no track details are available: shows the info dialog with only title and
 * description filled.
 */
final class Audioplayer_1596286269_15d1a9cde4_NoDetailsRunnable implements Runnable {
		final Audioplayer_1596286269_15d1a9cde4 owner;
		final AudioItem item;
		Audioplayer_1596286269_15d1a9cde4_NoDetailsRunnable(Audioplayer_1596286269_15d1a9cde4 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void run() {
			final Audioplayer_1596286269_15d1a9cde4 activity = this.owner;
			activity.removeDialog(3);
	    	activity.activeLoader = null;
			activity.pendingTrack = null;
			// populate dialog contents
			activity.trackInfoTitle = this.item.title;
			// Cleared so the dialog does not show values from a previously viewed track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = ""; 
			activity.trackInfoDescription = this.item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			// show dialog
			activity.showDialog(2);
		}
	}
