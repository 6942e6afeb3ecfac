/*
 * Shows the track info dialog straight from the item, with no tag lookup: it clears the task and
 * the pending item first, then fills title and description and blanks the tag fields.
 */
package com.lordezo.nabulsi;

final class Audio438357_NoDetailsRunnable implements Runnable {
    final Audio438357 owner;
    final AudioItem item;

    Audio438357_NoDetailsRunnable(Audio438357 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(Audio438357.DIALOG_GETTING_TRACK_INFO);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio438357.DIALOG_TRACK_INFO);
    }
}
