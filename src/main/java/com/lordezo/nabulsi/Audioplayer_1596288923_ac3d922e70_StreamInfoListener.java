/*
 * Download callback bound to one player and one item. Loaded info goes to the player's
 * onTrackInfoLoaded together with the captured item, so the player knows which track it belongs
 * to. Some errors record the failing URL in lastBadUrl.
 */
package com.lordezo.nabulsi;

/**
 * Forwards a downloaded track info for the captured item back to the player.
 */
final class Audioplayer_1596288923_ac3d922e70_StreamInfoListener implements AudioLoadTask.DownloadListener {
	final Audioplayer_1596288923_ac3d922e70 audioplayer;
	final AudioItem item;

	Audioplayer_1596288923_ac3d922e70_StreamInfoListener(Audioplayer_1596288923_ac3d922e70 audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audioplayer.onTrackInfoLoaded(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL. All other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// Only the last such URL is kept; a later error of these codes overwrites it.
			audioplayer.lastBadUrl = url;

		}
	}
}
