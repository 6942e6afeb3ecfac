/*
 * Shows dialog 2 for an item from its own title and description, without a tag lookup, with the
 * artist, album, year and stream fields blank.
 */
package com.lordezo.nabulsi;

final class Audio438363_NoDetailsRunnable implements Runnable {

	final Audio438363 outer;
	final AudioItem item;

	Audio438363_NoDetailsRunnable(Audio438363 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        // Unlike the lookup callback, the pending item is cleared right after the reset, before
        // title and description are filled in.
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Dialog 2 is shown only after every field is set, so it never reads a half-filled state.
        outer.showDialog(2);
	}
}
