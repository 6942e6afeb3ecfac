/*
 * Runs playlist jobs on a background worker: loading a saved playlist from a file, saving the
 * shared current playlist, and expanding it into a full track list built from string-array
 * resources. Intents are queued and handled one at a time in onHandleIntent, except CANCEL, which
 * onStartCommand acts on at once on the main thread by flagging and stopping the running loader or
 * builder. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Results go out as local
 * broadcasts whose actions start with getActionPrefix(), and the static currentPlaylist is what
 * SAVE and EXPAND read and what a successful load or expansion replaces.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596286456_e91cdadb02_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the loader from the latest load or save, so a cancel arriving on the main thread can
     * mark it CANCELLED while the worker is still inside it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; replaced only when a load or expansion
     * succeeds, and read as the input for SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1596286456_e91cdadb02_PlaylistManager() {
        super("Audioplayer_1596286456_e91cdadb02_PlaylistManager");
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the in-memory status and the persisted copy in step, so a broadcast and a later
     * getStatus call report the same value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_PREF, status);
    }


    /**
     * Shared by the action constants and every broadcast action, so senders and receivers must
     * build names from it.
     */
    public static String getActionPrefix() {
        return "com.lordezo.nabulsi.Audioplayer_1596286456_e91cdadb02.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String PREFS_NAME = "com.lordezo.nabulsi.Audioplayer_1596286456_e91cdadb02.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise parses the stored enum name
     * written by putStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it; this blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading too, so callers waiting for a usable playlist also wait through
     * an expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader created by savePlaylist, so it is left
        // alone; otherwise a running or pending load is marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if(builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set first, so isLoading reports true for the whole job, including the
                // empty-filename error path.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_LOAD_AGE_MILLISECS);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A cancel may land during loadPlaylist; checking the flag as well as the loader
                // and builder states reports CANCELLED_LOADING even if loading returned a result.
                if(cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result carries the status loadPlaylist left, for example STALE, NOT_FOUND
                // or ERROR_LOADING, in the not-loaded broadcast.
                if(playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current at the moment this intent is handled;
                // savePlaylist itself reports an error when that is null.
                savePlaylist(Audioplayer_1596286456_e91cdadb02_PlaylistManager.currentPlaylist, filename);
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                final Playlist original = Audioplayer_1596286456_e91cdadb02_PlaylistManager.currentPlaylist;

                if(original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured early so error broadcasts can still name the playlist being expanded.
                final String originalId = original.id;

                // Each resource id defaults to 0 when the extra is absent, and getStringArray is
                // then asked for id 0.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int namesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int detailsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here; a null filename leaves it up to
                // the extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterBuilding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                    return;
                } else if(original != null) {
                    final Resources res = getResources();
                    if(res != null) {
                        // The builder reuses the original id and name, so the expanded playlist
                        // replaces the original under the same id.
                        builder = new Playlist.PlaylistBuilder(original.id, original.name);

                        if(builder != null) {

                            // Load data from referenced resource arrays:
                            final String[]
                                    fileNames = res.getStringArray(filesId),
                                    titleNames = res.getStringArray(namesId),
                                    detailNames = res.getStringArray(detailsId),
                                    fileTypes = res.getStringArray(trackTypesId);

                            // Copy information from the original playlist:
                            builder.description = original.description;
                            // Metadata is copied across so only the track list differs from the
                            // original.
                            builder.author = original.author;
                            builder.artwork = original.artwork;
                            builder.source = original.source;
                            builder.ownerClassName = original.ownerClassName;

                            // Finish building the expanded playlist:
                            playlist = builder.addTracks(fileNames, titleNames, detailNames, fileTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation wins over a finished result: a builder cancelled mid-build reports
                // CANCELLED_EXPANDING even if build() returned a playlist.
                if(builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalId);
                } else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the original playlist, before the broadcast makes
                    // the expanded one current.
                    AudioService.notifyPlaylistExpanded(original);

                    broadcastPlaylistExpanded(playlist);

                    // Saving happens after the expanded broadcast, so status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfterBuilding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalId);
                }
            } else if(ACTION_CANCEL.equals(action)) {
                // Ignore CANCEL actions:
            }
        }
    }

    /**
     * The STATUS extra lets receivers tell a stale file from a missing or unreadable one.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before sending, so a receiver reading
        // getCurrentPlaylist() sees the new one.
        Audioplayer_1596286456_e91cdadb02_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Audioplayer_1596286456_e91cdadb02_PlaylistManager.currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both extras are optional: load errors pass a filename, expand errors pass a playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error. The cancel and failure paths leave
     * the status as it was; the others set STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // computed age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if(loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                final long age = now - loader.timestamp;
                // A max age of 0 or less skips the check. With the default 86,400,000 ms, a file
                // stamped 90,000,000 ms ago is stale, and a timestamp in the future gives a
                // negative age, which is also treated as stale.
                if(maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // Only reached for a fresh file; AudioService is notified after the status becomes
                // FRESH.
                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.notifyPlaylistLoaded(playlist);
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reuses the loader field for saving, which is why onDestroy skips cancelling it while the
     * status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                // Returning here keeps success from falling through to the error status below.
                return;
            } catch(final IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Actions share the broadcast prefix, so one service namespace covers both requests and
     * replies.
     */
    private static final String
            ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String
            EXTRA_FILENAME = "com.lordezo.nabulsi.PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = "com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_STATUS = "com.lordezo.nabulsi.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID";

    private static final String
            EXTRA_FILES_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic; it applies only
     * to LOAD intents that lack the max-age extra.
     */
    private static final long DEFAULT_MAX_LOAD_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * The filename is put as given; a null or empty one produces an ERROR_LOADING broadcast when
     * the intent is handled.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596286456_e91cdadb02_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
