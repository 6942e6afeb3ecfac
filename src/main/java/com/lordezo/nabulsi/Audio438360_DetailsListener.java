/*
 * Completes a track-info lookup for one item on an Audio438360 screen, filling its info fields and
 * swapping the waiting dialog for the track info dialog.
 */
package com.lordezo.nabulsi;

final class Audio438360_DetailsListener implements DialogListener {
	final Audio438360 owner;
	final AudioItem item;

	Audio438360_DetailsListener(Audio438360 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onTrackDetailsLoaded(TrackDetails metadata) {
        // The progress dialog is removed before the track info dialog is shown for this item.
        owner.removeDialog(Audio438360.DIALOG_WAIT_FOR_TRACK_INFO);
        // The owner no longer references the finished task.
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Without metadata the artist, album and year are blanked, so values left from an earlier
        // track never show.
        if(metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The info dialog opens scrolled to the top, not where the previous track left it.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog shows.
        owner.pendingTrackItem = null;
        owner.showDialog(Audio438360.DIALOG_TRACK_INFO);
    }
}
