/*
 * Bridges AudioLoadTask results for a single AudioItem to the activity. Successful loads call the
 * activity's onTrackInfoLoaded with the item, and onError may overwrite lastBadUrl with the
 * failing URL.
 */
package com.lordezo.nabulsi;

/**
 * Download callbacks for one AudioItem, forwarded to the owning activity.
 */
final class Audioplayer_1596286269_15d1a9cde4_StreamInfoListener implements AudioLoadTask.DownloadListener {

		final Audioplayer_1596286269_15d1a9cde4 owner;
		final AudioItem item;
		Audioplayer_1596286269_15d1a9cde4_StreamInfoListener(Audioplayer_1596286269_15d1a9cde4 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// This listener keeps no state of its own; every effect happens in the activity.
			this.owner.onTrackInfoLoaded(this.item, trackInfo);

		}
		
		@Override
		public final void onError(String url, int errorCode) {
			// -3 and -1 are the errors whose URL is recorded
			if ((errorCode == -3) || (errorCode == -1)) {
				// Other error codes leave any previously recorded URL unchanged.
				this.owner.lastBadUrl = url;
			}
		}
		
	}
