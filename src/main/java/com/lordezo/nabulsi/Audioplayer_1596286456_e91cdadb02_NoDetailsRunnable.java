/*
 * Runnable for one item that fills the activity's trackInfo fields without metadata and then shows
 * dialog 2.
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596286456_e91cdadb02_NoDetailsRunnable implements Runnable {

	final Audioplayer_1596286456_e91cdadb02 owner;
	
	final AudioItem item;

	Audioplayer_1596286456_e91cdadb02_NoDetailsRunnable(Audioplayer_1596286456_e91cdadb02 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
		
	}

	@Override
	public final void run() {
		// Same result as the track-details listener with no details. Here the pending track is
		// cleared before the info fields are filled.
		owner.removeDialog(3);
		this.owner.activeLoader = null;
		this.owner.pendingTrack = null;
		owner.trackInfoTitle = this.item.title;
		// Artist, album, year and shoutcast are set to empty strings, never null.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// showingTrackInfo is already true when dialog 2 is requested.
		owner.showDialog(2);
	}
}
