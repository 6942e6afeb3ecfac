/*
 * Completes a track-info request for one item: it fills the owner's info fields from the loaded
 * tags and the item, then replaces dialog 3 with dialog 2.
 */
package com.lordezo.nabulsi;

final class Audio348038_DetailsListener implements DialogListener {
	final Audio348038 owner;
	final AudioItem item;

	Audio348038_DetailsListener (Audio348038 m,AudioItem audioItem)
	{
		owner = m;
		item=audioItem;
	}
		
	@Override
	@SuppressWarnings("deprecation")
	public void onTrackDetailsLoaded(TrackDetails details) {
		owner.removeDialog(3);
		owner.activeLoader = null;
		owner.trackInfoTitle = item.title;
		// Null details blank artist, album and year, so an earlier track's values don't show.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;

		owner.pendingTrack = null;
		owner.showDialog(2);
	}
	
}
