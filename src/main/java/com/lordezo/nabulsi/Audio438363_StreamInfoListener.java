/*
 * Forwards a stream lookup for one item to its Audio438363 owner, pairing the loaded info with
 * that item.
 */
package com.lordezo.nabulsi;

final class Audio438363_StreamInfoListener implements AudioLoadTask.DownloadListener {
	
	final Audio438363 outer;
	final AudioItem item;

	Audio438363_StreamInfoListener(Audio438363 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo result) {
		// The item captured at construction goes along with the result.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the URL. Other errors are dropped without any effect.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadUrl = url;
		}
	}
}
