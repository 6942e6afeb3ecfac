/*
 * Per-item AudioLoadTask listener for the activity. Successful loads are forwarded with the item
 * to onTrackInfoLoaded, and selected errors overwrite the activity's lastBadUrl.
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596286456_e91cdadb02_StreamInfoListener implements AudioLoadTask.DownloadListener {

	final Audioplayer_1596286456_e91cdadb02 owner;

	/**
	 * The item this listener was created for; it is passed along with every loaded TrackInfo.
	 */
	final AudioItem item;

	Audioplayer_1596286456_e91cdadb02_StreamInfoListener(Audioplayer_1596286456_e91cdadb02 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
		
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Passes this listener's item along with the downloaded info.
		this.owner.onTrackInfoLoaded(this.item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 store the URL. Every other error code is ignored.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadUrl = url;
	}
}
