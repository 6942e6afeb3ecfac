/*
 * Fallback for one item that shows dialog 2 with just the item's title and description, after
 * clearing the loader and the pending track.
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596288188_d79086214d_NoDetailsRunnable implements Runnable {
	final Audioplayer_1596288188_d79086214d owner;
	final AudioItem item;

	Audioplayer_1596288188_d79086214d_NoDetailsRunnable(Audioplayer_1596288188_d79086214d owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as the DetailsListener with every fetched value empty. Here the pending track is cleared
		// before showingTrackInfo is set.
		owner.removeDialog(3);
		// activeLoader and pendingTrack are both dropped before any trackInfo field changes.
		owner.activeLoader = null;
		owner.pendingTrack = null;

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
