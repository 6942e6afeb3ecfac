/*
 * Wires one collection into Audio348038, with its hooks routed to the static methods of
 * Audioplayer_1596286118_fa30b5da03_PlaylistManager. Beyond the manager hooks, it supplies the
 * track-info companions: a stream status listener, a details listener, and runnables for missing
 * details and for a failed fetch. Each companion is built fresh per request and holds this screen.
 */
package com.lordezo.nabulsi;

import android.content.Intent;

/**
 * Collection 6's screen: the Audio348038 player on this collection's tracks, playlist manager
 * and track info companions.
 */
public class Audioplayer_1596286118_fa30b5da03 extends Audio348038
{
    public Audioplayer_1596286118_fa30b5da03()
    {
        super("Audioplayer_1596286118_fa30b5da03", Audioplayer_1596286118_fa30b5da03_PlaylistManager.class, "Audioplayer_1596286118_fa30b5da03/playlist_5",
              R.string.Audioplayer_1596286118_fa30b5da03_activity_title, R.array.Audioplayer_1596286118_fa30b5da03_track_files,
              R.array.Audioplayer_1596286118_fa30b5da03_track_titles, R.array.Audioplayer_1596286118_fa30b5da03_track_descriptions,
              R.array.Audioplayer_1596286118_fa30b5da03_track_types, R.layout.audio_list_row_audioplayer_1596286118_fa30b5da03);
    }

    /**
     * Loading, expansion and saving are each asked separately, with no combined variants.
     */
    @Override boolean managerIsLoading() { return Audioplayer_1596286118_fa30b5da03_PlaylistManager.isLoading(this); }
    @Override boolean managerIsExpanding() { return Audioplayer_1596286118_fa30b5da03_PlaylistManager.isExpanding(this); }
    @Override boolean managerIsSaving() { return Audioplayer_1596286118_fa30b5da03_PlaylistManager.isSaving(this); }
    @Override PlaylistStatus managerStatus() { return Audioplayer_1596286118_fa30b5da03_PlaylistManager.readStatus(this); }
    /**
     * The playlist is read and written through static manager methods, not through fields of this
     * screen instance.
     */
    @Override Playlist managerPlaylist() { return Audioplayer_1596286118_fa30b5da03_PlaylistManager.getCurrentPlaylist(); }
    @Override void managerSetPlaylist(final Playlist playlist) { Audioplayer_1596286118_fa30b5da03_PlaylistManager.setCurrentPlaylist(playlist); }
    @Override String managerPrefix() { return Audioplayer_1596286118_fa30b5da03_PlaylistManager.getActionPrefix(); }
    @Override Intent managerLoadIntent(final String filename) { return Audioplayer_1596286118_fa30b5da03_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Each call builds a new listener bound to this screen and the given item, so a reply is
     * applied to the track it was asked for.
     */
    @Override AudioLoadTask.DownloadListener streamInfoListener(final AudioItem item) { return new Audioplayer_1596286118_fa30b5da03_StreamInfoListener(this, item); }
    @Override DialogListener detailsListener(final AudioItem item) { return new Audioplayer_1596286118_fa30b5da03_DetailsListener(this, item); }
    @Override Runnable noDetailsRunnable(final AudioItem item) { return new Audioplayer_1596286118_fa30b5da03_NoDetailsRunnable(this, item); }
    /**
     * failedRunnable takes no item; the runnable holds only the screen.
     */
    @Override Runnable failedRunnable() { return new Audioplayer_1596286118_fa30b5da03_InfoFailedRunnable(this); }
}
