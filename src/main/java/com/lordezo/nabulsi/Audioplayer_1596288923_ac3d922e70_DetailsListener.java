/*
 * Details callback for one item. onTrackDetailsLoaded discards dialog 3 and clears activeLoader.
 * It fills the player's title, metadata, shoutcast and description fields, resets the scroll
 * offset to 0, raises showingTrackInfo and clears pendingTrack. It shows dialog 2 only once every
 * field is set.
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596288923_ac3d922e70_DetailsListener implements DialogListener {
	final Audioplayer_1596288923_ac3d922e70 audioplayer;
	final AudioItem item;

	Audioplayer_1596288923_ac3d922e70_DetailsListener(Audioplayer_1596288923_ac3d922e70 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * With null info, artist, album and year are cleared instead of keeping the previous track's
	 * values.
	 */
	@Override
	public final void onTrackDetailsLoaded(TrackDetails info) {
		// removeDialog discards dialog 3 rather than hiding it, so a later showDialog(3) would
		// build it anew.
		audioplayer.removeDialog(3);
		audioplayer.activeLoader = null;

		audioplayer.trackInfoTitle = item.title;
		if (info != null) {
			audioplayer.trackInfoArtist = info.artist;
			audioplayer.trackInfoAlbum = info.album;
			audioplayer.trackInfoYear = info.year;
		} else {
			audioplayer.trackInfoArtist = "";
			audioplayer.trackInfoAlbum = "";
			audioplayer.trackInfoYear = "";
		}
		// Lyrics are always cleared, whether or not info arrived.
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.trackInfoScrollY = 0;

		// Set before the pending track is cleared.
		audioplayer.showingTrackInfo = true;
		audioplayer.pendingTrack = null;
		audioplayer.showDialog(2);
	}
}
