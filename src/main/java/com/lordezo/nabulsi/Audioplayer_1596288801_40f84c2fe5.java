/*
 * Binds another audio collection to the shared Audio348038 player. The constructor gives the
 * superclass this collection's name, playlist manager class, playlist path, title string, four
 * track resource arrays and row layout. Every manager override delegates to a static method of
 * Audioplayer_1596288801_40f84c2fe5_PlaylistManager, and passes this activity wherever the method
 * takes one. The factory overrides build fresh companions bound to this activity and, where one is
 * given, an AudioItem, so their callbacks change this activity's dialogs and track info fields.
 */
package com.lordezo.nabulsi;

import android.content.Intent;

/**
 * Collection 10's screen: the Audio348038 player on this collection's tracks, playlist manager
 * and track info companions.
 */
public class Audioplayer_1596288801_40f84c2fe5 extends Audio348038
{
    public Audioplayer_1596288801_40f84c2fe5()
    {
        super("Audioplayer_1596288801_40f84c2fe5", Audioplayer_1596288801_40f84c2fe5_PlaylistManager.class, "Audioplayer_1596288801_40f84c2fe5/playlist_9",
              R.string.Audioplayer_1596288801_40f84c2fe5_activity_title, R.array.Audioplayer_1596288801_40f84c2fe5_track_files,
              R.array.Audioplayer_1596288801_40f84c2fe5_track_titles, R.array.Audioplayer_1596288801_40f84c2fe5_track_descriptions,
              R.array.Audioplayer_1596288801_40f84c2fe5_track_types, R.layout.audio_list_row_audioplayer_1596288801_40f84c2fe5);
    }

    /**
     * managerIsLoading calls the manager's isLoadingOrExpanding and managerIsSaving calls
     * isSavingOrExpanding, so each returns whatever that combined query reports.
     */
    @Override boolean managerIsLoading() { return Audioplayer_1596288801_40f84c2fe5_PlaylistManager.isLoadingOrExpanding(this); }
    @Override boolean managerIsExpanding() { return Audioplayer_1596288801_40f84c2fe5_PlaylistManager.isExpanding(this); }
    @Override boolean managerIsSaving() { return Audioplayer_1596288801_40f84c2fe5_PlaylistManager.isSavingOrExpanding(this); }
    @Override PlaylistStatus managerStatus() { return Audioplayer_1596288801_40f84c2fe5_PlaylistManager.readStatus(this); }
    @Override Playlist managerPlaylist() { return Audioplayer_1596288801_40f84c2fe5_PlaylistManager.getCurrentPlaylist(); }
    @Override void managerSetPlaylist(final Playlist playlist) { Audioplayer_1596288801_40f84c2fe5_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override String managerPrefix() { return Audioplayer_1596288801_40f84c2fe5_PlaylistManager.getPrefix(); }
    @Override Intent managerLoadIntent(final String filename) { return Audioplayer_1596288801_40f84c2fe5_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Each call creates a new listener or runnable, so separate requests never share one.
     */
    @Override AudioLoadTask.DownloadListener streamInfoListener(final AudioItem item) { return new Audioplayer_1596288801_40f84c2fe5_StreamInfoListener(this, item); }
    @Override DialogListener detailsListener(final AudioItem item) { return new Audioplayer_1596288801_40f84c2fe5_DetailsListener(this, item); }
    @Override Runnable noDetailsRunnable(final AudioItem item) { return new Audioplayer_1596288801_40f84c2fe5_NoDetailsRunnable(this, item); }
    @Override Runnable failedRunnable() { return new Audioplayer_1596288801_40f84c2fe5_InfoFailedRunnable(this); }
}
