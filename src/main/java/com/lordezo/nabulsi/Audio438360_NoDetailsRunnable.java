/*
 * Shows the track info dialog straight from the item, with no tag lookup: it clears the task and
 * the pending track item first, then fills title and description and blanks the tag fields.
 */
package com.lordezo.nabulsi;

final class Audio438360_NoDetailsRunnable implements Runnable {
    final Audio438360 owner;
    final AudioItem item;

    Audio438360_NoDetailsRunnable(Audio438360 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio438360.DIALOG_WAIT_FOR_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio438360.DIALOG_TRACK_INFO);
    }
}
