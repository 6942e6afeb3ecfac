/*
 * Fills only the activity's shared trackInfo fields for one item. Dialog 3 is discarded first and
 * activeLoader and pendingTrack are cleared. The fields are then filled, the scroll offset is
 * reset to 0 and showingTrackInfo is set, all before showDialog(2).
 */
package com.lordezo.nabulsi;

/**
 * Fallback used when no track details are available: shows the info dialog with only title and
 * description filled.
 */
final class Audioplayer_1596286269_15d1a9cde4_NoDetailsRunnable implements Runnable {
		final Audioplayer_1596286269_15d1a9cde4 owner;
		/**
		 * Supplies the title and description; nothing else from the item is read here.
		 */
		final AudioItem item;
		Audioplayer_1596286269_15d1a9cde4_NoDetailsRunnable(Audioplayer_1596286269_15d1a9cde4 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void run() {
			this.owner.removeDialog(3);
	    	this.owner.activeLoader = null;
			this.owner.pendingTrack = null;
			// populate dialog contents
			this.owner.trackInfoTitle = this.item.title;
			// Cleared so the dialog does not show values from a previously viewed track.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = ""; 
			this.owner.trackInfoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;
			this.owner.showingTrackInfo = true;
			// show dialog
			this.owner.showDialog(2);
		}
	}
