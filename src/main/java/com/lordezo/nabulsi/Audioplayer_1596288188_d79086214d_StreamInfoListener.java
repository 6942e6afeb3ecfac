/*
 * Per-item AudioLoadTask listener. onTrackInfoLoaded hands the loaded info and this listener's
 * item to the activity, and onError may record the failing URL in lastBadUrl.
 */
package com.lordezo.nabulsi;

final class Audioplayer_1596288188_d79086214d_StreamInfoListener implements AudioLoadTask.DownloadListener {
	final Audioplayer_1596288188_d79086214d owner;
	final AudioItem item;

	Audioplayer_1596288188_d79086214d_StreamInfoListener(Audioplayer_1596288188_d79086214d owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Supplies the item the info belongs to, since the TrackInfo arrives on its own.
		owner.onTrackInfoLoaded(item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the URL. Other error codes are dropped.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadUrl = url;
		}
	}
}
