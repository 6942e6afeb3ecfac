package com.lordezo.nabulsi;

/**
 * Same as the details callback but with no metadata. Only the title and URL come from the item.
 */
final class Audioplayer_1596286118_fa30b5da03$18 implements Runnable {
    final Audioplayer_1596286118_fa30b5da03 activity;
    final AudioItem item;

    Audioplayer_1596286118_fa30b5da03$18(Audioplayer_1596286118_fa30b5da03 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1596286118_fa30b5da03.access$5300(this.activity);
        Audioplayer_1596286118_fa30b5da03.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, genre and comment are cleared to empty strings, not null.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoUrl = this.item.url;
        Audioplayer_1596286118_fa30b5da03.access$5100(this.activity);
        this.activity.trackInfoPending = true;
        this.activity.showDialog(2);
    }
}
