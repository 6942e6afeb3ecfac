/*
 * Binds another audio collection to the shared Audio348038 player. The constructor passes this
 * collection's name, playlist manager class, playlist path, title string, four track resource
 * arrays and row layout up to the superclass. The manager overrides forward playlist queries and
 * updates to static methods of Audioplayer_1596288923_ac3d922e70_PlaylistManager, and pass this
 * activity wherever a method takes one. The factory overrides return new companions bound to this
 * activity and, where one is given, an AudioItem, so their callbacks write back into this
 * activity's fields.
 */
package com.lordezo.nabulsi;

import android.content.Intent;

/**
 * Collection 11's screen: the Audio348038 player on this collection's tracks, playlist manager
 * and track info companions.
 */
public class Audioplayer_1596288923_ac3d922e70 extends Audio348038
{
    public Audioplayer_1596288923_ac3d922e70()
    {
        // The arguments are positional ints, so swapping two R.array ids would still compile but
        // would hand the superclass the wrong array.
        super("Audioplayer_1596288923_ac3d922e70", Audioplayer_1596288923_ac3d922e70_PlaylistManager.class, "Audioplayer_1596288923_ac3d922e70/playlist_10",
              R.string.Audioplayer_1596288923_ac3d922e70_activity_title, R.array.Audioplayer_1596288923_ac3d922e70_track_files,
              R.array.Audioplayer_1596288923_ac3d922e70_track_titles, R.array.Audioplayer_1596288923_ac3d922e70_track_descriptions,
              R.array.Audioplayer_1596288923_ac3d922e70_track_types, R.layout.audio_list_row_audioplayer_1596288923_ac3d922e70);
    }

    /**
     * managerIsLoading is answered by isLoadingOrExpanding and managerIsSaving by
     * isSavingOrExpanding; only managerIsExpanding calls isExpanding itself.
     */
    @Override boolean managerIsLoading() { return Audioplayer_1596288923_ac3d922e70_PlaylistManager.isLoadingOrExpanding(this); }
    @Override boolean managerIsExpanding() { return Audioplayer_1596288923_ac3d922e70_PlaylistManager.isExpanding(this); }
    @Override boolean managerIsSaving() { return Audioplayer_1596288923_ac3d922e70_PlaylistManager.isSavingOrExpanding(this); }
    @Override PlaylistStatus managerStatus() { return Audioplayer_1596288923_ac3d922e70_PlaylistManager.readStatus(this); }
    @Override Playlist managerPlaylist() { return Audioplayer_1596288923_ac3d922e70_PlaylistManager.getCurrentPlaylist(); }
    @Override void managerSetPlaylist(final Playlist playlist) { Audioplayer_1596288923_ac3d922e70_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override String managerPrefix() { return Audioplayer_1596288923_ac3d922e70_PlaylistManager.getPrefix(); }
    @Override Intent managerLoadIntent(final String filename) { return Audioplayer_1596288923_ac3d922e70_PlaylistManager.buildLoadIntent(this, filename); }
    @Override AudioLoadTask.DownloadListener streamInfoListener(final AudioItem item) { return new Audioplayer_1596288923_ac3d922e70_StreamInfoListener(this, item); }
    @Override DialogListener detailsListener(final AudioItem item) { return new Audioplayer_1596288923_ac3d922e70_DetailsListener(this, item); }
    @Override Runnable noDetailsRunnable(final AudioItem item) { return new Audioplayer_1596288923_ac3d922e70_NoDetailsRunnable(this, item); }
    @Override Runnable failedRunnable() { return new Audioplayer_1596288923_ac3d922e70_InfoFailedRunnable(this); }
}
