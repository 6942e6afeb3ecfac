/*
 * Wires one collection into Audio348038. The constructor passes the collection's name, manager
 * class, playlist path, title, track arrays and row layout to the superclass, and each manager
 * hook is routed to a static method of Audioplayer_1596285971_a4be614115_PlaylistManager. The
 * hooks keep no state of their own; each call goes straight to the manager.
 */
package com.lordezo.nabulsi;

import android.content.Intent;

/**
 * Collection 5's screen: the Audio348038 player on this collection's tracks, playlist manager
 * and track info companions.
 */
public class Audioplayer_1596285971_a4be614115 extends Audio348038
{
    public Audioplayer_1596285971_a4be614115()
    {
        super("Audioplayer_1596285971_a4be614115", Audioplayer_1596285971_a4be614115_PlaylistManager.class, "Audioplayer_1596285971_a4be614115/playlist_4",
              R.string.Audioplayer_1596285971_a4be614115_activity_title, R.array.Audioplayer_1596285971_a4be614115_track_files,
              R.array.Audioplayer_1596285971_a4be614115_track_titles, R.array.Audioplayer_1596285971_a4be614115_track_descriptions,
              R.array.Audioplayer_1596285971_a4be614115_track_types, R.layout.audio_list_row_audioplayer_1596285971_a4be614115);
    }

    /**
     * The loading and saving hooks call the manager's OrExpanding variants, unlike the plain
     * isExpanding hook.
     */
    @Override boolean managerIsLoading() { return Audioplayer_1596285971_a4be614115_PlaylistManager.isLoadingOrExpanding(this); }
    @Override boolean managerIsExpanding() { return Audioplayer_1596285971_a4be614115_PlaylistManager.isExpanding(this); }
    @Override boolean managerIsSaving() { return Audioplayer_1596285971_a4be614115_PlaylistManager.isSavingOrExpanding(this); }
    @Override PlaylistStatus managerStatus() { return Audioplayer_1596285971_a4be614115_PlaylistManager.getStatus(this); }
    /**
     * The playlist is read and written through static manager methods, not through fields of this
     * screen instance.
     */
    @Override Playlist managerPlaylist() { return Audioplayer_1596285971_a4be614115_PlaylistManager.getLoadedPlaylist(); }
    @Override void managerSetPlaylist(final Playlist playlist) { Audioplayer_1596285971_a4be614115_PlaylistManager.setLoadedPlaylist(playlist); }
    @Override String managerPrefix() { return Audioplayer_1596285971_a4be614115_PlaylistManager.getActionPrefix(); }
    /**
     * The load intent is built by the manager for this screen and the given filename; the
     * superclass decides when to send it.
     */
    @Override Intent managerLoadIntent(final String filename) { return Audioplayer_1596285971_a4be614115_PlaylistManager.createLoadIntent(this, filename); }
}
