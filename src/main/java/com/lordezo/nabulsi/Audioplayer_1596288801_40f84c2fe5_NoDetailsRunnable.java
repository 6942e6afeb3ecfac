/*
 * Runnable for one item that fills the player's trackInfo fields without metadata. It discards
 * dialog 3 and clears activeLoader and pendingTrack before writing any field. It then resets the
 * scroll offset to 0, raises showingTrackInfo and shows dialog 2 last.
 */
package com.lordezo.nabulsi;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audioplayer_1596288801_40f84c2fe5_NoDetailsRunnable implements Runnable {
	   
	final AudioItem item;
	final Audioplayer_1596288801_40f84c2fe5 outer;
	    
	Audioplayer_1596288801_40f84c2fe5_NoDetailsRunnable(Audioplayer_1596288801_40f84c2fe5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	    
	/** Shows the track details dialog without extra track details. */
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.activeLoader = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = item.title;
		// Empty strings rather than null, matching the null-details case of the details listener.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Raised before showDialog(2), so the flag is already true when the dialog is requested.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	        
}
