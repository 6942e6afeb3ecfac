/*
 * Passes a stream lookup's result to the owner along with the item it was started for, and keeps
 * the URL of certain failures.
 */
package com.lordezo.nabulsi;

final class Audio438357_StreamInfoListener implements AudioLoadTask.DownloadListener {
    final Audio438357 owner;
    final AudioItem item;

    Audio438357_StreamInfoListener(Audio438357 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
        // showTrackInfo receives the item captured at construction, not one looked up later.
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL in lastBadUrl; any other code is ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadUrl = url;
    }
}
