/*
 * Receives AudioLoadTask download callbacks for one AudioItem. Loaded info goes to the activity's
 * onTrackInfoLoaded together with that item, and some errors store the failing URL in lastBadUrl.
 */
package com.lordezo.nabulsi;

/**
 * Download callbacks for a single item.
 */
final class Audioplayer_1596286118_fa30b5da03_StreamInfoListener implements AudioLoadTask.DownloadListener {
    final Audioplayer_1596286118_fa30b5da03 activity;
    final AudioItem item;

    Audioplayer_1596286118_fa30b5da03_StreamInfoListener(Audioplayer_1596286118_fa30b5da03 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Adds the item, because the callback supplies only the TrackInfo.
        this.activity.onTrackInfoLoaded(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the failed URL. Other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadUrl = url;
        }
    }
}
