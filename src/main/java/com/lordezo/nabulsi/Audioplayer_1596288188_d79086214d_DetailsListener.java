/*
 * Per-item callback that turns loaded TrackDetails into the activity's track info view. It
 * discards dialog 3 and clears activeLoader. It fills the title, metadata, shoutcast and
 * description and resets trackInfoScrollY to 0. It shows dialog 2 last, so every field is set
 * first.
 */
package com.lordezo.nabulsi;

/* Fills the metadata fields from the fetched track details, or leaves them empty: */
final class Audioplayer_1596288188_d79086214d_DetailsListener implements DialogListener {
	final Audioplayer_1596288188_d79086214d owner;
	final AudioItem item;

	Audioplayer_1596288188_d79086214d_DetailsListener(Audioplayer_1596288188_d79086214d owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetailsLoaded(TrackDetails trackDetails) {
		// Dialog 3 is closed before dialog 2 opens.
		owner.removeDialog(3);
		owner.activeLoader = null;

		owner.trackInfoTitle = item.title;
		// Without details, artist, album and year are cleared rather than keeping earlier values.
		if (trackDetails != null) {
			owner.trackInfoArtist = trackDetails.artist;
			owner.trackInfoAlbum = trackDetails.album;
			owner.trackInfoYear = trackDetails.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Blanked on both branches; only artist, album and year come from the details.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		// showingTrackInfo is set before the pending track is cleared. In the NoDetailsRunnable that order is reversed.
		owner.showingTrackInfo = true;
		owner.pendingTrack = null;

		owner.showDialog(2);
	}
}
