/*
 * Shows dialog 2 for an item without any tag lookup: title and description come from the item,
 * every other info field is blanked, and scrolling starts at the top.
 */
package com.lordezo.nabulsi;

final class Audio348038_NoDetailsRunnable implements Runnable {
	final Audio348038 owner;
	final AudioItem item;

	Audio348038_NoDetailsRunnable (Audio348038 m,AudioItem selected)
	{
		owner = m;
		item = selected;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void run() {
		owner.removeDialog(3);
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
