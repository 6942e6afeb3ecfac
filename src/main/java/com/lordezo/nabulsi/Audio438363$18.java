package com.lordezo.nabulsi;

final class Audio438363$18 implements Runnable {

	final Audio438363 outer;
	final AudioItem item;

	Audio438363$18(Audio438363 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        // Unlike the lookup callback, the views are refreshed right after the reset, before title
        // and description are filled in.
        Audio438363.resetTrackInfoState(outer);
        Audio438363.refreshTrackInfoViews(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio438363.prepareTrackInfoFields(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
