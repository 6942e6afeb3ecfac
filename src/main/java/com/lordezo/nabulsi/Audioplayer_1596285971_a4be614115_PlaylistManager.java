/*
 * Runs playlist load, expand and save jobs in the background, chosen by the action string of each
 * incoming intent, and reports each outcome to the app through local broadcasts. Cancel requests
 * are handled at once in onStartCommand, while onHandleIntent takes queued intents one at a time
 * on the IntentService worker thread. Every phase change goes through setStatus, which updates the
 * field and also writes the enum name to private shared preferences, so the static helpers such as
 * getStatus can read it from other components. The static loadedPlaylist is shared across service
 * instances: a successful load or expand stores it, and expand and save read it, so an expand or
 * save needs an earlier load or a call to setLoadedPlaylist.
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

public class Audioplayer_1596285971_a4be614115_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.lordezo.nabulsi.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lordezo.nabulsi.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREFERENCES_FILENAME = "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance while the process lives; a successful load
     * or expand writes it, and setLoadedPlaylist can also set it.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; it is never reset to false, so later load and expand jobs in this
     * instance also report cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the loader for a load and also the one savePlaylist creates for a save, so it may
     * refer to either kind of job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audioplayer_1596285971_a4be614115_PlaylistManager() {
        super("Audioplayer_1596285971_a4be614115_PlaylistManager");
        this.loader = null;
        this.expander = null;
        // Starts as UNKNOWN, but nothing is persisted until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
        this.cancelled = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method sends through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is stopped by setting its state directly, but not while status
        // is SAVING, because the loader field then holds the save job and that job is left to
        // finish.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent because intents there run one after
        // another, and a cancel queued behind a running load would only arrive after that load
        // ended; the intent is still passed to super, so it also reaches the empty branch below.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the default is 86,400,000 ms (24 hours); createLoadIntent passes
                // 0, which turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the null check, so a cancelled job reports
                    // CANCELLED_LOADING through BROADCAST_ERROR even if a playlist came back.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast, so a receiver that calls
                            // getLoadedPlaylist already sees the new playlist; loadPlaylist has
                            // already set FRESH.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                            return;
                        }
                        return;
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without an earlier load this is null, and control drops to the ERROR_EXPANDING
                // broadcast at the end with no filename or id.
                Playlist origPlaylist = loadedPlaylist;
                if (origPlaylist != null) {
                    String origId = origPlaylist.id;
                    // All four array resource ids must be supplied by the caller, because the
                    // defaults of 0 are passed straight to getStringArray.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, but savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = getResources();
                        // The builder is kept in the field before addTracks runs, so
                        // onStartCommand or onDestroy can cancel it mid-build; id, name and the
                        // metadata below are copied so the expanded playlist keeps the original's
                        // identity.
                        if (resources != null && (this.expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.name)) != null) {
                            String[] filenames = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] types = resources.getStringArray(trackTypesId);
                            this.expander.description = origPlaylist.description;
                            this.expander.artwork = origPlaylist.artwork;
                            this.expander.author = origPlaylist.author;
                            this.expander.source = origPlaylist.source;
                            this.expander.ownerClassName = origPlaylist.ownerClassName;
                            expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, types).build();
                        }
                    }
                    // The builder's cancel state is checked before the null result, so a cancelled
                    // build reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told with the original playlist, before the shared
                        // playlist is replaced below.
                        AudioService.notifyPlaylistExpanded(origPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // Replacing the shared playlist means a later ACTION_SAVE stores the
                            // expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
                            // Saving in the same job moves the status from EXPANDED on to SAVING,
                            // and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                }
                // Reached only when no playlist was loaded, since every other expand path returns
                // above.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation itself is handled in onStartCommand.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The age is measured against the time taken before the load. For example, a
                // timestamp of 1,000,000 and a loadTime of 1,500,000 give an age of 500,000 ms,
                // which is fresh under the 24-hour default; a negative age, from a timestamp in
                // the future, counts as stale.
                long loadTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                // When the load is cancelled or failed, the result stays null and the status stays
                // LOADING, and the caller tells the two cases apart with its own cancel check.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long loadAge = loadTime - this.loader.timestamp;
                    // A max age of 0 or below skips the staleness test, so any stored playlist is
                    // accepted.
                    if (maxAgeMillis > 0 && (loadAge < 0 || loadAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader type also does saving; keeping it in the loader field is why onDestroy checks
        // for SAVING before cancelling.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change is written to preferences straight away, before the caller sends its
     * broadcast.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        persistStatus(PREFS_KEY_STATUS, value);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a receiver that reads
                // getStatus after a broadcast sees the status set just before it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra is always present, but the filename and playlist id are added only when
     * non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Returns the last status written by any instance, even after the service has stopped, or
     * UNKNOWN if none was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setLoadedPlaylist(Playlist value) {
        loadedPlaylist = value;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Builds an explicit intent for this service with a max age of 0, so the loaded playlist is
     * accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596285971_a4be614115_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This prefix is shared by the action and broadcast strings only; the extras use a shorter
     * prefix and the preferences name has no trailing dot.
     */
    public static String getActionPrefix() {
        return "com.lordezo.nabulsi.Audioplayer_1596285971_a4be614115.PlaylistManager.";
    }
}
