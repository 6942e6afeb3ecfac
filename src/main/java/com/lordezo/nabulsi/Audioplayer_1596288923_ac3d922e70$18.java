package com.lordezo.nabulsi;

final class Audioplayer_1596288923_ac3d922e70$18 implements Runnable {
	final Audioplayer_1596288923_ac3d922e70 audioplayer;
	final AudioItem item;

	Audioplayer_1596288923_ac3d922e70$18(Audioplayer_1596288923_ac3d922e70 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		audioplayer.markCurrentItemUpdateRequired();
		// Here the refresh runs before the fields are reset and before infoLoaded is set.
		audioplayer.refreshCurrentItem();
		audioplayer.title = item.title;
		audioplayer.artist = "";
		audioplayer.album = "";
		audioplayer.genre = "";
		audioplayer.lyrics = "";
		audioplayer.filePath = item.filePath;
		audioplayer.updateTrackInfo();

		audioplayer.infoLoaded = true;
		audioplayer.showDialog(2);
	}
}
