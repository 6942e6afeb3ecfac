/*
 * Binds one audio collection to the shared Audio348038 player. The constructor hands the
 * superclass this collection's name, its playlist manager class, a playlist path, a title string,
 * four track resource arrays and a list row layout. The manager overrides route every playlist
 * query and update to static methods of Audioplayer_1596286269_15d1a9cde4_PlaylistManager, and
 * pass this activity wherever a method takes one. The factory overrides build the track info
 * companions, each bound to this activity and, where one is given, an AudioItem, so their
 * callbacks write back into this activity's fields.
 */
package com.lordezo.nabulsi;

import android.content.Intent;

/**
 * Collection 7's screen: the Audio348038 player on this collection's tracks, playlist manager
 * and track info companions.
 */
public class Audioplayer_1596286269_15d1a9cde4 extends Audio348038
{
    public Audioplayer_1596286269_15d1a9cde4()
    {
        // The arguments are positional and the resource ids are all ints, so swapping two R.array
        // ids would still compile but would give the superclass the wrong array.
        super("Audioplayer_1596286269_15d1a9cde4", Audioplayer_1596286269_15d1a9cde4_PlaylistManager.class, "Audioplayer_1596286269_15d1a9cde4/playlist_6",
              R.string.Audioplayer_1596286269_15d1a9cde4_activity_title, R.array.Audioplayer_1596286269_15d1a9cde4_track_files,
              R.array.Audioplayer_1596286269_15d1a9cde4_track_titles, R.array.Audioplayer_1596286269_15d1a9cde4_track_descriptions,
              R.array.Audioplayer_1596286269_15d1a9cde4_track_types, R.layout.audio_list_row_audioplayer_1596286269_15d1a9cde4);
    }

    @Override boolean managerIsLoading() { return Audioplayer_1596286269_15d1a9cde4_PlaylistManager.isLoading(this); }
    @Override boolean managerIsExpanding() { return Audioplayer_1596286269_15d1a9cde4_PlaylistManager.isExpanding(this); }
    @Override boolean managerIsSaving() { return Audioplayer_1596286269_15d1a9cde4_PlaylistManager.isSaving(this); }
    @Override PlaylistStatus managerStatus() { return Audioplayer_1596286269_15d1a9cde4_PlaylistManager.readStatus(this); }
    @Override Playlist managerPlaylist() { return Audioplayer_1596286269_15d1a9cde4_PlaylistManager.getCurrentPlaylist(); }
    @Override void managerSetPlaylist(final Playlist playlist) { Audioplayer_1596286269_15d1a9cde4_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override String managerPrefix() { return Audioplayer_1596286269_15d1a9cde4_PlaylistManager.getPrefix(); }
    @Override Intent managerLoadIntent(final String filename) { return Audioplayer_1596286269_15d1a9cde4_PlaylistManager.loadIntent(this, filename); }
    @Override AudioLoadTask.DownloadListener streamInfoListener(final AudioItem item) { return new Audioplayer_1596286269_15d1a9cde4_StreamInfoListener(this, item); }
    @Override DialogListener detailsListener(final AudioItem item) { return new Audioplayer_1596286269_15d1a9cde4_DetailsListener(this, item); }
    @Override Runnable noDetailsRunnable(final AudioItem item) { return new Audioplayer_1596286269_15d1a9cde4_NoDetailsRunnable(this, item); }
    @Override Runnable failedRunnable() { return new Audioplayer_1596286269_15d1a9cde4_InfoFailedRunnable(this); }
}
