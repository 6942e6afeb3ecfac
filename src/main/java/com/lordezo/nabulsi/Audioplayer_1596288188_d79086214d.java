/*
 * Binds another audio collection to the shared Audio348038 player. The constructor supplies this
 * collection's name, playlist manager class, playlist path, title string, four track resource
 * arrays and row layout to the superclass. Each manager override forwards to a static method of
 * Audioplayer_1596288188_d79086214d_PlaylistManager, and passes this activity where the method
 * accepts one. The factory overrides create per-item listeners and runnables bound to this
 * activity, so their callbacks update this activity's dialogs and fields.
 */
package com.lordezo.nabulsi;

import android.content.Intent;

/**
 * Collection 9's screen: the Audio348038 player on this collection's tracks, playlist manager
 * and track info companions.
 */
public class Audioplayer_1596288188_d79086214d extends Audio348038
{
    public Audioplayer_1596288188_d79086214d()
    {
        super("Audioplayer_1596288188_d79086214d", Audioplayer_1596288188_d79086214d_PlaylistManager.class, "Audioplayer_1596288188_d79086214d/playlist_8",
              R.string.Audioplayer_1596288188_d79086214d_activity_title, R.array.Audioplayer_1596288188_d79086214d_track_files,
              R.array.Audioplayer_1596288188_d79086214d_track_titles, R.array.Audioplayer_1596288188_d79086214d_track_descriptions,
              R.array.Audioplayer_1596288188_d79086214d_track_types, R.layout.audio_list_row_audioplayer_1596288188_d79086214d);
    }

    /**
     * managerIsLoading is answered by isLoadingOrExpanding and managerIsSaving by
     * isSavingOrExpanding. Only managerIsExpanding calls isExpanding directly.
     */
    @Override boolean managerIsLoading() { return Audioplayer_1596288188_d79086214d_PlaylistManager.isLoadingOrExpanding(this); }
    @Override boolean managerIsExpanding() { return Audioplayer_1596288188_d79086214d_PlaylistManager.isExpanding(this); }
    @Override boolean managerIsSaving() { return Audioplayer_1596288188_d79086214d_PlaylistManager.isSavingOrExpanding(this); }
    @Override PlaylistStatus managerStatus() { return Audioplayer_1596288188_d79086214d_PlaylistManager.getStatus(this); }
    @Override Playlist managerPlaylist() { return Audioplayer_1596288188_d79086214d_PlaylistManager.getCurrentPlaylist(); }
    @Override void managerSetPlaylist(final Playlist playlist) { Audioplayer_1596288188_d79086214d_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override String managerPrefix() { return Audioplayer_1596288188_d79086214d_PlaylistManager.getActionPrefix(); }
    @Override Intent managerLoadIntent(final String filename) { return Audioplayer_1596288188_d79086214d_PlaylistManager.createLoadIntent(this, filename); }
    @Override AudioLoadTask.DownloadListener streamInfoListener(final AudioItem item) { return new Audioplayer_1596288188_d79086214d_StreamInfoListener(this, item); }
    @Override DialogListener detailsListener(final AudioItem item) { return new Audioplayer_1596288188_d79086214d_DetailsListener(this, item); }
    @Override Runnable noDetailsRunnable(final AudioItem item) { return new Audioplayer_1596288188_d79086214d_NoDetailsRunnable(this, item); }
    @Override Runnable failedRunnable() { return new Audioplayer_1596288188_d79086214d_InfoFailedRunnable(this); }
}
