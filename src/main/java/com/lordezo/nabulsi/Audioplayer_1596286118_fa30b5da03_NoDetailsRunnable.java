/*
 * Shows the track info view for one item when no metadata is available. run() discards dialog 3
 * and drops the activity's loader and pending track. It then copies the item's title and
 * description into the shared trackInfo fields, resets trackInfoScrollY and shows dialog 2.
 */
package com.lordezo.nabulsi;

/**
 * Same as the details callback but with no metadata. Only the title and description come from
 * the item.
 */
final class Audioplayer_1596286118_fa30b5da03_NoDetailsRunnable implements Runnable {
    final Audioplayer_1596286118_fa30b5da03 activity;
    final AudioItem item;

    Audioplayer_1596286118_fa30b5da03_NoDetailsRunnable(Audioplayer_1596286118_fa30b5da03 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.activeLoader = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are cleared to empty strings, not null.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is raised before showDialog(2), so it is already true when the dialog is
        // requested.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
