package com.lordezo.nabulsi;

final class Audioplayer_1596288923_ac3d922e70$17 implements DialogListener {
	final Audioplayer_1596288923_ac3d922e70 audioplayer;
	final AudioItem item;

	Audioplayer_1596288923_ac3d922e70$17(Audioplayer_1596288923_ac3d922e70 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	/**
	 * With null info, artist, album and genre are cleared instead of keeping the previous track's
	 * values.
	 */
	@Override
	public final void onInfoLoaded(TrackDetails info) {
		audioplayer.removeDialog(3);
		audioplayer.markCurrentItemUpdateRequired();

		audioplayer.title = item.title;
		if (info != null) {
			audioplayer.artist = info.artist;
			audioplayer.album = info.album;
			audioplayer.genre = info.genre;
		} else {
			audioplayer.artist = "";
			audioplayer.album = "";
			audioplayer.genre = "";
		}
		// Lyrics are always cleared, whether or not info arrived.
		audioplayer.lyrics = "";
		audioplayer.filePath = item.filePath;
		audioplayer.updateTrackInfo();

		// Set before refreshCurrentItem, so the refresh sees the loaded state.
		audioplayer.infoLoaded = true;
		audioplayer.refreshCurrentItem();
		audioplayer.showDialog(2);
	}
}
