/*
 * Per-item AudioLoadTask listener for the outer player. It keeps no state beyond its two final
 * fields, and every callback ends in a call to, or a write on, the player.
 */
package com.lordezo.nabulsi;

/**
 * Forwards loader results for one item back to the outer player.
 */
final class Audioplayer_1596288801_40f84c2fe5_StreamInfoListener implements AudioLoadTask.DownloadListener {

	/**
	 * Paired with each loaded TrackInfo when forwarding, because the callback receives only the
	 * info.
	 */
	final AudioItem item;
	final Audioplayer_1596288801_40f84c2fe5 outer;
	
	Audioplayer_1596288801_40f84c2fe5_StreamInfoListener(Audioplayer_1596288801_40f84c2fe5 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	/** Passes the loaded track info on to the player. */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.onTrackInfoLoaded(item, trackInfo);
	}

	/** Stores the URL for error codes -3 and -1. */
	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadUrl = url;
		}
	}

}
