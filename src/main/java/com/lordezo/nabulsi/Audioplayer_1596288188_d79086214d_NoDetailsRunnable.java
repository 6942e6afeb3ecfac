package com.lordezo.nabulsi;

final class Audioplayer_1596288188_d79086214d_NoDetailsRunnable implements Runnable {
	final Audioplayer_1596288188_d79086214d this$0;
	final AudioItem val$item;

	Audioplayer_1596288188_d79086214d_NoDetailsRunnable(Audioplayer_1596288188_d79086214d this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Same fields as the DetailsListener with every fetched value empty. Here the pending track is cleared
		// before showingTrackInfo is set.
		this$0.removeDialog(3);
		this$0.activeLoader = null;
		this$0.pendingTrack = null;

		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;

		this$0.trackInfoScrollY = 0;

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
