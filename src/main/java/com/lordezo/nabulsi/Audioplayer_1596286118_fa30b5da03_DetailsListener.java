/*
 * Applies a finished details fetch to the screen. It closes loading dialog 3, drops the screen's
 * activeLoader, copies the item's title and description and the details' artist, album and year
 * into the trackInfo fields, then opens dialog 2. A null details object still leads to dialog 2,
 * with blank artist, album and year.
 */
package com.lordezo.nabulsi;

/**
 * Fills the track-info fields from fetched details, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1596286118_fa30b5da03_DetailsListener implements DialogListener {
    final Audioplayer_1596286118_fa30b5da03 activity;
    final AudioItem item;

    Audioplayer_1596286118_fa30b5da03_DetailsListener(Audioplayer_1596286118_fa30b5da03 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetailsLoaded(TrackDetails details) {
        this.activity.removeDialog(3);
        this.activity.activeLoader = null;
        this.activity.trackInfoTitle = this.item.title;
        // Without details, artist, album and year become empty strings rather than null.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always blanked here, so stream status from an earlier dialog is not shown with these
        // details.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The new dialog starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        // The pending flag and all fields are set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        // Cleared, so no track is left waiting for this request's answer.
        this.activity.pendingTrack = null;
        this.activity.showDialog(2);
    }
}
