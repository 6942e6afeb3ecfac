/*
 * Fills the player's track-info fields from an AudioItem alone, when no downloaded details exist,
 * and opens the info dialog. It first drops the running loader and the pending track, then blanks
 * the tag fields, resets the scroll to the top and sets showingTrackInfo just before
 * showDialog(2).
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596288923_ac3d922e70_NoDetailsRunnable implements Runnable {
	final Audioplayer_1596288923_ac3d922e70 audioplayer;
	final AudioItem item;

	Audioplayer_1596288923_ac3d922e70_NoDetailsRunnable(Audioplayer_1596288923_ac3d922e70 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.activeLoader = null;
		// Here the pending track is cleared before the fields are reset and before
		// showingTrackInfo is set.
		audioplayer.pendingTrack = null;
		// Only the title and description come from the item; the other tag fields are blanked so
		// no value from an earlier track lingers.
		audioplayer.trackInfoTitle = item.title;
		audioplayer.trackInfoArtist = "";
		audioplayer.trackInfoAlbum = "";
		audioplayer.trackInfoYear = "";
		audioplayer.trackInfoShoutcast = "";
		audioplayer.trackInfoDescription = item.description;
		audioplayer.trackInfoScrollY = 0;

		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
