/*
 * Binds one item to a stream lookup, so its results reach the owner together with the item they
 * belong to.
 */
package com.lordezo.nabulsi;

/**
 * Hands a live stream's loaded status to the owner. A failure with any code other than -3 or -1 has no effect.
 */
final class Audio348038_StreamInfoListener implements AudioLoadTask.DownloadListener {
	final Audio348038 owner;
	final AudioItem item;

	Audio348038_StreamInfoListener (Audio348038 m,AudioItem audioItem)
	{
		owner = m;
		item = audioItem;
	}
	
	@Override
	public void onTrackInfoLoaded(TrackInfo info) {
		// The owner gets the item captured at construction together with the loaded info.
		owner.onTrackInfoLoaded(item, info);
	}
	
	// Keeps the URL for the error codes -3 and -1.
	@Override
    public void onError(String url, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }		
}
