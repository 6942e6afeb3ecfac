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

/**
 * IntentService runs onHandleIntent for one intent at a time on a single worker thread.
 * onStartCommand runs on the main thread, so a CANCEL intent takes effect at once, even while a
 * LOAD or EXPAND is still being handled.
 */
public class Audioplayer_1596288923_ac3d922e70_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.lordezo.nabulsi";
    private static final String APP_NAME = "Audioplayer_1596288923_ac3d922e70";
    private static final String SERVICE_NAME = "PlaylistManager";
    private static final String PREFS_NAME = PACKAGE_NAME + "." + APP_NAME + "." + SERVICE_NAME;
    /**
     * Ends with a dot, so for example ACTION_LOAD becomes PREFIX followed by "action.LOAD".
     * getPrefix exposes it so receivers can build the same action names.
     */
    private static final String PREFIX = PACKAGE_NAME + ".Audioplayer_1596288923_ac3d922e70" + "." + SERVICE_NAME + ".";
    // extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = PACKAGE_NAME + "." + SERVICE_NAME + ".";
    /**
     * Used as the whole preference key, not as a prefix. The last status name is stored under it.
     */
    private static final String STATUS_PREFIX = "STATUS";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final long ONE_SECOND_MILLISECS = 1000;
    private static final long ONE_MINUTE_MILLISECS = 60 * ONE_SECOND_MILLISECS;
    private static final long ONE_HOUR_MILLISECS = 60 * ONE_MINUTE_MILLISECS;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 24 * ONE_HOUR_MILLISECS;
    /**
     * Static, so it outlives any single service instance and is shared with other components
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    // default: 24 hours
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final long DEFAULT_MAX_AGE_MILLISECS = ONE_DAY_MILLISECS;
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_ERROR_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // contains the object that loads, parses and saves
    // the playlist files
    private volatile Playlist.PlaylistLoader fileLoader;
    // contains the object that expands the basic playlist
    // with the track lists taken from the application resources
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true. Once set, every later LOAD or EXPAND handled by this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;

    public Audioplayer_1596288923_ac3d922e70_PlaylistManager() {
        super(Audioplayer_1596288923_ac3d922e70_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // using local rather than global broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_CANCEL.equals(action)) {
                    // flag checked by the loading and expanding
                    // operations
                    cancelled = true;
                    // state change for the file loader
                    if (fileLoader != null)
                        fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                    // mark the expander for termination
                    if (expander != null)
                        expander.cancel();
                    // terminate the service
                    stopSelf();
                }
            }
        // Passing to super queues the intent for the worker thread, so CANCEL also reaches
        // onHandleIntent later, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // unless we are saving, tell the loader
        // to cancel the operation
        if (status != PlaylistStatus.SAVING) {
            // Skipped while status is SAVING so that a save in progress runs to completion.
            if (fileLoader != null &&
                    (fileLoader.isLoading() || fileLoader.isSaving())) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // if the expander is working,  
        // tell it to cancel the operation
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load existing file and broadcast
                // the result
                setStatus(PlaylistStatus.LOADING);
                // get filename to open
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // get max age, if present; if not,
                // set the default
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty name skips loading entirely and reports ERROR_LOADING.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisec);
                    // loading may have been interrupted externally, 
                    // making the service stop, or it may have been
                    // interrupted by a new loading or expanding operation;
                    // if so, the behavior here is to report back to the caller
                    // that the loading was interrupted
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled())  ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    // the following looks awkward, but this is just to
                    // be OBVIOUS about what we do when the playlist has
                    // not been loaded, and also to signal that we are not
                    // propagating in any way the data that wasn't loaded
                    if (playlist == null) {
                        // notify the UI activity
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE or ERROR_LOADING. It stays LOADING when the
                        // loader ends cancelled or failed without throwing.
                        broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                        return;
                    }
                    if (playlist != null) {
                        // notify the UI activity
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // make this available to other components
                        // within the application
                        currentPlaylist = playlist;
                        // handle successful load by notifying the UI
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else { // no file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // expand the current playlist, which is expected to have
                // been previously loaded in memory (if not, an error
                // is broadcast to the caller)
                // signal which operation we are dealing with
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field. The assignment further down uses the
                // class-qualified name to reach the field.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // keep track of the playlist ID
                    // in order to emit broadcast errors
                    String playlistId = currentPlaylist.id;
                    // resource ids of the track lists
                    int tracklistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int tracklistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int tracklistDescrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int tracklistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // if we shall save afterwards, extract
                    // the filename our expanded playlist shall be saved to
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlayList = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if (currentPlaylist != null) {
                            // access application resources via context
                            Resources res = this.getResources();
                            if (res != null) {
                                // Stored in the field before any work starts, so onStartCommand
                                // and onDestroy can cancel it from the main thread.
                                expander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id,
                                        currentPlaylist.name
                                );
                                if (expander != null) {
                                    // source data: retrieve tracks from the tracklist resources
                                    String trackList[] = res.getStringArray(tracklistFilesResId);
                                    String trackTitles[] = res.getStringArray(tracklistTitlesResId);
                                    String trackDescriptions[] = res.getStringArray(tracklistDescrResId);
                                    String trackTypes[] = res.getStringArray(tracklistTypesResId);
                                    // add ancillary info contained in the basic playlist
                                    expander.author = currentPlaylist.author;
                                    expander.source = currentPlaylist.source;
                                    expander.description = currentPlaylist.description;
                                    expander.artwork = currentPlaylist.artwork;
                                    expander.ownerClassName = currentPlaylist.ownerClassName;
                                    // expand and retrieve updated playlist
                                    expandedPlayList = expander.addTracks(
                                            trackList,
                                            trackTitles,
                                            trackDescriptions,
                                            trackTypes
                                    ).build();
                                }
                            }
                        }
                    }
                    // the expander may have been cancelled while working
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // the following looks awkward, but this is just to
                    // be OBVIOUS about what we do when we don't have
                    // anything to expand and a new playlist
                    if (expandedPlayList != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the audio service
                        AudioService.notifyPlaylistExpanded(currentPlaylist);
                    }
                    // if the expanded playlist is as expected, broadcast
                    // a successful expansion to the UI
                    if (expandedPlayList != null) {
                        // notify the UI activity
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // make this available to other components
                        // within the application
                        Audioplayer_1596288923_ac3d922e70_PlaylistManager.currentPlaylist = expandedPlayList;
                        // handle successful expansion by notifying the UI
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlayList.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // save only if we were expanding, and only if
                    // the expanded playlist is to be saved
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
                        // then SAVED or ERROR. Status moves on from EXPANDED to SAVING.
                        savePlaylist(expandedPlayList, filename);
                    }
                }
                else {
                    // cannot operate with an invalid playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // save the current playlist to a file
                // signal which operation we are dealing with
                setStatus(PlaylistStatus.SAVING);
                // getExtra(key) methods are safe:
                // if the required extra isn't present, they return null
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing file name ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Requires a non-null playlist and a non-empty file name. Only a successful save returns
     * early. Every other path, including an IOException, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileToSave) {
        if (playlist != null &&
                fileToSave != null && !"".equals(fileToSave)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this,
                            fileToSave);
                    setStatus(PlaylistStatus.SAVED);
                    // handle successful save by notifying the UI
                    broadcastPlaylistSaved(fileToSave);
                    // execution path over
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileToSave, null);
    }

    /**
     * Returns null unless the file loads and is fresh. A cancelled or failed loader leaves status
     * at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSec) {
        Playlist playList = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            try {
                // Taken before loading, so time spent reading is not counted as file age.
                long now = System.currentTimeMillis();
                fileLoader.load(this,
                        fileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // For example, a file stamped 30 minutes ago gives 1,800,000 ms, within the
                    // default 86,400,000, so it is FRESH. A stamp later than now gives a negative
                    // age and is STALE unless the age check is off.
                    long fileAge = now - fileLoader.timestamp;
                    // not expired nor, at the moment of loading,
                    // in the future: normal execution path
                    if (maxAgeMilliSec <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSec)) {
                        playList = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // notify the audio service
                        AudioService.notifyPlaylistLoaded(playList);
                    }
                    // otherwise, report it and notify the caller
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playList;
    }

    /**
     * Every status change is persisted, so other components can read it through readStatus without
     * a service instance.
     */
    private void setStatus(PlaylistStatus more) {
        status = more;
        // store and persist playlist status
        persistStatus(STATUS_PREFIX, more);
    }

    private void persistStatus(String statusKey, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns. Nothing clears it when the service ends.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads status when the intent is built, so callers set the status before broadcasting.
        broadcastIntent.putExtra(EXTRA_ERROR_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Intent buildLoadIntent(Context ctx, String toLoad) {
        Intent loadIntent = new Intent(
                ACTION_LOAD,
                null,
                ctx,
                Audioplayer_1596288923_ac3d922e70_PlaylistManager.class
        );
        loadIntent.putExtra(EXTRA_FILENAME, toLoad);
        // 0 disables the age check, so a playlist loaded through this intent is never STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static PlaylistStatus readStatus(ContextWrapper ctw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctw.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFIX)) {
                String playlistStatus = prefs.getString(
                        STATUS_PREFIX,
                        PlaylistStatus.UNKNOWN.name()
                );
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(playlistStatus);
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, not a live service field, so the result is the last status
     * written even if the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = readStatus(ctw);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctw) {
        return readStatus(ctw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctw) {
        PlaylistStatus status = readStatus(ctw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }


}
