package com.lordezo.nabulsi;

/* Fills the metadata fields from the fetched track details, or leaves them empty: */
final class Audioplayer_1596288188_d79086214d_DetailsListener implements DialogListener {
	final Audioplayer_1596288188_d79086214d this$0;
	final AudioItem val$item;

	Audioplayer_1596288188_d79086214d_DetailsListener(Audioplayer_1596288188_d79086214d this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
		// Dialog 3 is closed before dialog 2 opens.
		this$0.removeDialog(3);
		this$0.activeLoader = null;

		this$0.trackInfoTitle = val$item.title;
		// Without details, artist, album and year are cleared rather than keeping earlier values.
		if (trackDetails != null) {
			this$0.trackInfoArtist = trackDetails.artist;
			this$0.trackInfoAlbum = trackDetails.album;
			this$0.trackInfoYear = trackDetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.trackInfoScrollY = 0;

		// showingTrackInfo is set before the pending track is cleared. In the NoDetailsRunnable that order is reversed.
		this$0.showingTrackInfo = true;
		this$0.pendingTrack = null;

		this$0.showDialog(2);
	}
}
