package com.lordezo.nabulsi;

final class Audioplayer_1596288188_d79086214d_StreamInfoListener implements AudioLoadTask.DownloadListener {
	final Audioplayer_1596288188_d79086214d this$0;
	final AudioItem val$item;

	Audioplayer_1596288188_d79086214d_StreamInfoListener(Audioplayer_1596288188_d79086214d this$0, AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		this$0.onTrackInfoLoaded(val$item, info);
	}

	@Override
	public final void onError(String message, int type) {
		// Only types -3 and -1 record the message. Other error types are dropped.
		if (type == -3 || type == -1) {
			this$0.lastBadHtml = message;
		}
	}
}
