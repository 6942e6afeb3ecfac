/*
 * Handles the details callback for one item. onTrackDetailsLoaded discards dialog 3 and clears
 * activeLoader. It fills the activity's trackInfo fields from the item and the optional
 * TrackDetails, clears pendingTrack and shows dialog 2.
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596286269_15d1a9cde4_DetailsListener implements DialogListener {
		final Audioplayer_1596286269_15d1a9cde4 owner;
		final AudioItem item;
		Audioplayer_1596286269_15d1a9cde4_DetailsListener(Audioplayer_1596286269_15d1a9cde4 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void onTrackDetailsLoaded(TrackDetails details) {
			// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
			this.owner.removeDialog(3);
			// Cleared as soon as details arrive, before any trackInfo field is written.
			this.owner.activeLoader = null;
			// populate dialog contents
			this.owner.trackInfoTitle = this.item.title;
			// Missing details become empty strings, so the dialog never shows values left over
			// from an earlier track.
			if (details != null) {
				this.owner.trackInfoArtist = details.artist;
				this.owner.trackInfoAlbum = details.album;
				this.owner.trackInfoYear = details.year;
			} else {
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			// Blanked on both branches, since only artist, album and year are read from
			// TrackDetails.
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;
			this.owner.showingTrackInfo = true;
			this.owner.pendingTrack = null;
			// All info fields must be assigned before this call, since the dialog is built from
			// them.
			this.owner.showDialog(2);
		}
	}
