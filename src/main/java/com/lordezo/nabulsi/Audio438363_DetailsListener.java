/*
 * Completes a track-info lookup for one item on an Audio438363 screen by filling its info fields
 * and replacing dialog 3 with dialog 2.
 */
package com.lordezo.nabulsi;

final class Audio438363_DetailsListener implements DialogListener {

	final Audio438363 outer;
	final AudioItem item;

    Audio438363_DetailsListener(Audio438363 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
    
	@Override
	public final void onTrackDetailsLoaded(TrackDetails details) {
		// Dialog 3 is removed and the old state is reset before the fields are filled, so no
		// previous track's values remain.
		outer.removeDialog(3);
		outer.infoTask = null;
		outer.trackInfoTitle = item.title;
		// Null details leave artist, album and year blank. Title and description still come
		// from the item.
		if (details != null) {
			outer.trackInfoArtist = details.artist;
			outer.trackInfoAlbum = details.album;
			outer.trackInfoYear = details.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// The scroll position restarts at 0 for each track shown.
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// The pending item is cleared last, just before dialog 2 shows.
		outer.pendingItem = null;
		outer.showDialog(2);
	}
}
