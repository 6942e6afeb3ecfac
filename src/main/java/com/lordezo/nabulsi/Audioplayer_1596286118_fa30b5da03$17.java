package com.lordezo.nabulsi;

/**
 * Fills the track-info fields from fetched details, then swaps dialog 3 for dialog 2.
 */
final class Audioplayer_1596286118_fa30b5da03$17 implements DialogListener {
    final Audioplayer_1596286118_fa30b5da03 activity;
    final AudioItem item;

    Audioplayer_1596286118_fa30b5da03$17(Audioplayer_1596286118_fa30b5da03 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // com.lordezo.nabulsi.DialogListener
    public final void onTrackDetails(TrackDetails details) {
        this.activity.removeDialog(3);
        Audioplayer_1596286118_fa30b5da03.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Without details, artist, album and genre become empty strings rather than null.
        if (details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoGenre = details.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoUrl = this.item.url;
        Audioplayer_1596286118_fa30b5da03.access$5100(this.activity);
        // The pending flag and all fields are set before dialog 2 is shown.
        this.activity.trackInfoPending = true;
        Audioplayer_1596286118_fa30b5da03.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
