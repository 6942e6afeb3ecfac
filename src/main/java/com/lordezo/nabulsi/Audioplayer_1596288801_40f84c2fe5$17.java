package com.lordezo.nabulsi;

/**
 * Fills the outer track fields from the details loaded for one item, then shows dialog 2.
 */
final class Audioplayer_1596288801_40f84c2fe5$17 implements DialogListener {
	
	final AudioItem item;
	final Audioplayer_1596288801_40f84c2fe5 outer;
	
	Audioplayer_1596288801_40f84c2fe5$17(Audioplayer_1596288801_40f84c2fe5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	/** Callback from track info progress dialog. */
	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		outer.removeDialog(3);
		Audioplayer_1596288801_40f84c2fe5.access$5300(outer);
		outer.trackTitle = item.title;
		// Set track details (or none)
		if (trackDetails != null) {
			outer.trackArtist = trackDetails.artist;
			outer.trackAlbum = trackDetails.album;
			outer.trackGenre = trackDetails.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		// Duration is always cleared, whether or not details were found.
		outer.trackDuration = "";
		outer.trackDescription = item.description;
		Audioplayer_1596288801_40f84c2fe5.access$5100(outer);
		outer.detailsLoaded = true;
		// Here access$5500 runs after detailsLoaded is set; in the details-free path it runs
		// before.
		Audioplayer_1596288801_40f84c2fe5.access$5500(outer);
		// Show track details dialog
		outer.showDialog(2);
	}
}
