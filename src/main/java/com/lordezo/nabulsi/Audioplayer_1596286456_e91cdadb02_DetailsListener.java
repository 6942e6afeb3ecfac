/*
 * Listener for one item's track details. onTrackDetailsLoaded discards dialog 3 and clears
 * activeLoader. It writes the title, metadata, description, scroll offset and showingTrackInfo
 * into the activity and clears pendingTrack. Only then does it show dialog 2, so the dialog is
 * requested after every field is set.
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596286456_e91cdadb02_DetailsListener implements DialogListener {
	
	final Audioplayer_1596286456_e91cdadb02 owner;

	final AudioItem item;

	Audioplayer_1596286456_e91cdadb02_DetailsListener(Audioplayer_1596286456_e91cdadb02 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;

	}

	@Override
	public final void onTrackDetailsLoaded(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		this.owner.activeLoader = null;
		owner.trackInfoTitle = this.item.title;
		// Without details, artist, album and year are blanked so values from an earlier track are
		// not shown.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast section is always cleared, and the title and description always come from the
		// item.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// pendingTrack is cleared only after the info fields are written, the reverse of the order
		// in the no-details runnable.
		this.owner.pendingTrack = null;
		owner.showDialog(2);
	}
}
