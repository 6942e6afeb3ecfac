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
		owner.onTrackInfoLoaded(item, info);
	}
	
	// Keeps the response for the error codes -3 and -1.
	@Override
    public void onError(String html, int error) {
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }		
}
