/*
 * Details callback bound to one item and its player. onTrackDetailsLoaded discards dialog 3 and
 * clears activeLoader. It fills the player's trackInfo fields from the item and the optional
 * details, raises showingTrackInfo, clears pendingTrack and shows dialog 2.
 */
package com.lordezo.nabulsi;

/**
 * Fills the outer track fields from the details loaded for one item, then shows dialog 2.
 */
final class Audioplayer_1596288801_40f84c2fe5_DetailsListener implements DialogListener {
	
	final AudioItem item;
	final Audioplayer_1596288801_40f84c2fe5 outer;
	
	Audioplayer_1596288801_40f84c2fe5_DetailsListener(Audioplayer_1596288801_40f84c2fe5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/** Callback from track info progress dialog. */
	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
		// Removed first, so dialog 2 is shown only after dialog 3 has been discarded.
		outer.removeDialog(3);
		outer.activeLoader = null;
		outer.trackInfoTitle = item.title;
		// Set track details (or none)
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoAlbum = trackDetails.album;
			outer.trackInfoYear = trackDetails.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast section is always cleared, whether or not details were found.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll offset restarts at 0 for every track shown.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// Here the pending track is cleared after showingTrackInfo is set; in the details-free path
		// it is cleared before.
		outer.pendingTrack = null;
		// Show track details dialog
		outer.showDialog(2);
	}
}
