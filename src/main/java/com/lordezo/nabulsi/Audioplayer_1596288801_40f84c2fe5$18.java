package com.lordezo.nabulsi;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audioplayer_1596288801_40f84c2fe5$18 implements Runnable {
	   
	final AudioItem item;
	final Audioplayer_1596288801_40f84c2fe5 outer;
	    
	Audioplayer_1596288801_40f84c2fe5$18(Audioplayer_1596288801_40f84c2fe5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	    
	/** Shows the track details dialog without extra track details. */
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1596288801_40f84c2fe5.access$5300(outer);
		Audioplayer_1596288801_40f84c2fe5.access$5500(outer);
		outer.trackTitle = item.title;
		// Empty strings rather than null, matching the null-details case of the details listener.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackDuration = "";
		outer.trackDescription = item.description;
		Audioplayer_1596288801_40f84c2fe5.access$5100(outer);
		outer.detailsLoaded = true;
		outer.showDialog(2);
	}
	        
}
