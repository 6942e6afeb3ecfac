/*
 * Binds another audio collection to the shared Audio348038 player. The constructor passes this
 * collection's name, playlist manager class, playlist path, title string, four track resource
 * arrays and row layout to the superclass. Every manager override forwards to a static method of
 * Audioplayer_1596286456_e91cdadb02_PlaylistManager, and passes this activity wherever the method
 * takes one. The factory overrides create the download listener, details listener and fallback
 * runnables, each holding this activity and, where one is given, an AudioItem, so their callbacks
 * write back into this activity's fields.
 */
package com.lordezo.nabulsi;

import android.content.Intent;

/**
 * Collection 8's screen: the Audio348038 player on this collection's tracks, playlist manager
 * and track info companions.
 */
public class Audioplayer_1596286456_e91cdadb02 extends Audio348038
{
    public Audioplayer_1596286456_e91cdadb02()
    {
        super("Audioplayer_1596286456_e91cdadb02", Audioplayer_1596286456_e91cdadb02_PlaylistManager.class, "Audioplayer_1596286456_e91cdadb02/playlist_7",
              R.string.Audioplayer_1596286456_e91cdadb02_activity_title, R.array.Audioplayer_1596286456_e91cdadb02_track_files,
              R.array.Audioplayer_1596286456_e91cdadb02_track_titles, R.array.Audioplayer_1596286456_e91cdadb02_track_descriptions,
              R.array.Audioplayer_1596286456_e91cdadb02_track_types, R.layout.audio_list_row_audioplayer_1596286456_e91cdadb02);
    }

    @Override boolean managerIsLoading() { return Audioplayer_1596286456_e91cdadb02_PlaylistManager.isLoading(this); }
    @Override boolean managerIsExpanding() { return Audioplayer_1596286456_e91cdadb02_PlaylistManager.isExpanding(this); }
    /**
     * managerIsSaving is answered by the manager's isSavingOrExpanding, so it returns whatever
     * that combined query reports.
     */
    @Override boolean managerIsSaving() { return Audioplayer_1596286456_e91cdadb02_PlaylistManager.isSavingOrExpanding(this); }
    @Override PlaylistStatus managerStatus() { return Audioplayer_1596286456_e91cdadb02_PlaylistManager.getStatus(this); }
    @Override Playlist managerPlaylist() { return Audioplayer_1596286456_e91cdadb02_PlaylistManager.getCurrentPlaylist(); }
    @Override void managerSetPlaylist(final Playlist playlist) { Audioplayer_1596286456_e91cdadb02_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override String managerPrefix() { return Audioplayer_1596286456_e91cdadb02_PlaylistManager.getActionPrefix(); }
    @Override Intent managerLoadIntent(final String filename) { return Audioplayer_1596286456_e91cdadb02_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Each factory call returns a new object, so two lookups for the same item never share a
     * listener.
     */
    @Override AudioLoadTask.DownloadListener streamInfoListener(final AudioItem item) { return new Audioplayer_1596286456_e91cdadb02_StreamInfoListener(this, item); }
    @Override DialogListener detailsListener(final AudioItem item) { return new Audioplayer_1596286456_e91cdadb02_DetailsListener(this, item); }
    @Override Runnable noDetailsRunnable(final AudioItem item) { return new Audioplayer_1596286456_e91cdadb02_NoDetailsRunnable(this, item); }
    @Override Runnable failedRunnable() { return new Audioplayer_1596286456_e91cdadb02_InfoFailedRunnable(this); }
}
