/*
 * Runs playlist work on a background worker thread: it loads a playlist from a stored file,
 * expands the current playlist with tracks taken from string-array resources, saves it, and
 * cancels work in progress. Each request arrives as an intent, and its action picks the branch in
 * onHandleIntent. Outcomes go out as local broadcasts carrying the file name, the playlist id or
 * the status name. Every status change is also written to private shared preferences under the key
 * "STATUS", so the static isLoading, isSaving and isExpanding helpers can read it from any
 * context. The loaded or expanded playlist is kept in a static field that other code reads through
 * getCurrentPlaylist.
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

public class Audioplayer_1596286118_fa30b5da03_PlaylistManager extends IntentService {

	/**
	 * ACTION_PREFIX is also the base of the shared preferences name and of every broadcast action.
	 */
	private static final String ACTION_PREFIX = "com.lordezo.nabulsi.Audioplayer_1596286118_fa30b5da03.";

	private static final String ACTION_LOAD = ACTION_PREFIX.concat("PlaylistManager.action.LOAD");
	private static final String ACTION_EXPAND = ACTION_PREFIX.concat("PlaylistManager.action.EXPAND");
	private static final String ACTION_SAVE = ACTION_PREFIX.concat("PlaylistManager.action.SAVE");
	private static final String ACTION_CANCEL = ACTION_PREFIX.concat("PlaylistManager.action.CANCEL");

	private static final String EXTRA_PREFIX = "com.lordezo.nabulsi.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX.concat("FILENAME");
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("MAX_AGE_MILLISECS");
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("TRACK_TYPES_RES_ID");
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("PLAYLIST_ID");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("SAVE_AFTER_EXPANDING");
	private static final String EXTRA_STATUS = EXTRA_PREFIX.concat("STATUS"); 
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX.concat("PlaylistManager.broadcast.");
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX.concat("PLAYLIST_SAVED");
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX.concat("ERROR");
	
	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * copy its name, so it must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances and with other classes through the static
	 * accessors; this class replaces it only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; nothing resets it, so once set, every later load or expand request on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audioplayer_1596286118_fa30b5da03_PlaylistManager() {
		super("Audioplayer_1596286118_fa30b5da03_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the playlist stored in the given file,
	 * without any limit on its age.
	 */
	static Intent createLoadIntent(Context context, String memoryFilename) {
		// A max age of 0 turns off the age check in loadPlaylist; without this extra,
		// onHandleIntent would fall back to one day.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596286118_fa30b5da03_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, memoryFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status from preferences rather than from a service field, so it works without a
	 * running instance and returns UNKNOWN when nothing is stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String prefsName = ACTION_PREFIX.concat("PlaylistManager");
		final SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Every action and broadcast string starts with this value, so a receiver can match on it.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX.concat("PlaylistManager.");
	}
	
	/**
	 * A null playlist or a null or empty file name is reported as ERROR_SAVING without touching
	 * the loader. The loader is kept in the field so onDestroy can see it; while status is SAVING,
	 * onDestroy leaves it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(filename);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_SAVING);
	    		broadcastError(filename, null);
	    		return;
	    	}
		}
    }
	
	/**
	 * Returns a playlist only when the file loads and is fresh enough; in every other case it
	 * returns null. If the loader ends cancelled or failed without throwing, the status is left as
	 * the caller set it, which is LOADING.
	 */
	private Playlist loadPlaylist(String memoryFilename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, memoryFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored data at the start of the load. With startTime 100,000,000
					// and timestamp 20,000,000, deltaT is 80,000,000, which is within the default
					// 86,400,000, so the playlist is FRESH. A timestamp later than startTime gives
					// a negative deltaT and counts as STALE unless maxAgeMilliSecs is 0 or less.
					final long deltaT = startTime - loader.timestamp;
					if (maxAgeMilliSecs <= 0 || (deltaT >= 0 && deltaT <= maxAgeMilliSecs)) {
	    				playlist = loader.getPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService is told before onHandleIntent stores the playlist in
	    				// currentPlaylist and sends its broadcast.
	    				AudioService.notifyPlaylistLoaded(playlist);
	    			} else {
	    				setStatus(PlaylistStatus.STALE);
	    				return playlist;
	    			}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
    }
	
	
	/**
	 * The field and the preference are updated together; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(final String statusKey, final PlaylistStatus status) {
		final String prefsName = ACTION_PREFIX.concat("PlaylistManager");
		final SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusKey, status.name());
				editor.commit();
			}
		}
    }

	/**
	 * @param memoryFilename (can be null)
	 * @param playlistId (can be null)
	 */
	private void broadcastError(String memoryFilename, String playlistId) {
		// send broadcast
		final Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, this.status.name());
    	if (memoryFilename != null) {
    		intent.putExtra(EXTRA_FILENAME, memoryFilename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	// Requires broadcaster, which onCreate sets before any intent is handled.
    	broadcaster.sendBroadcast(intent);

	}
	
	private void broadcastPlaylistSaved(String memoryFilename) {
		// send broadcast
		final Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, memoryFilename);
    	broadcaster.sendBroadcast(intent);

	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving below, since an expansion may end
		// with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast helpers can rely on this
		// being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never interrupted; a pending or running load is marked cancelled
		// by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// defaults to one day
	    		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after the load returns. An expander left cancelled by an earlier
					// expand request also makes this load report CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    			return;
					}
					if (playlist != null) {
						// send broadcast
						if (playlist != null) {
							final Intent bIntent = new Intent();
			    	    	bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    	    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	    	// Stored before the broadcast, so a receiver that calls
			    	    	// getCurrentPlaylist gets the new playlist.
			    	    	currentPlaylist = playlist;
			    	    	bIntent.putExtra(EXTRA_FILENAME, filename);
			    	    	bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	    	broadcaster.sendBroadcast(bIntent);
						}
					} else {
						// send broadcast
						final Intent bIntent = new Intent();
		    	    	bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	    	bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	// The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
		    	    	// LOADING when the loader failed without throwing.
		    	    	bIntent.putExtra(EXTRA_STATUS, this.status.name());
		    	    	bIntent.putExtra(EXTRA_FILENAME, filename);
		    	    	broadcaster.sendBroadcast(bIntent);
					}
				} else {
		    		// Reached when the file name is null or empty.
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
				}
	    	} else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expansion works on whatever playlist is already current; with none, the request
	    		// ends in ERROR_EXPANDING and the error broadcast carries no id.
	    		final Playlist original = currentPlaylist;
	    		Playlist playlist = null;
	    		if (original != null) {
	    			final String playlistId = original.id;
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME); // the same filename is used to SAVE the expanded playlist
		    		// An empty file name turns saving off. A null name passes this test, and
		    		// savePlaylist then reports ERROR_SAVING.
		    		final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, original.id);
		    			return;
		    		}
		    		if (original != null) {
		    			final Resources res = getResources();
		    			if (res != null) {
		    				// Kept in the field so onStartCommand or onDestroy can cancel it while
		    				// addTracks or build runs.
		    				expander = new Playlist.PlaylistExpander(original.id, original.name);
			    			if (expander != null) {
			    				final String[] fileNames = res.getStringArray(filesResId);
					    		final String[] trackTitles = res.getStringArray(titlesResId);
					    		final String[] trackDescrs = res.getStringArray(descsResId);
					    		final String[] trackTypes = res.getStringArray(typesResId);
					    		// Copies the original's metadata so the expanded playlist keeps
					    		// it.
					    		expander.name = original.name;
					    		expander.author = original.author;
					    		expander.description = original.description;
					    		expander.artwork = original.artwork;
					    		expander.ownerClassName = original.ownerClassName;
					    		playlist = expander.addTracks(fileNames, trackTitles, trackDescrs, trackTypes).build();
			    			}
		    			}
		    		}
		    		// Checked after build returns, so a cancel that arrives during the build still
		    		// ends as CANCELLED_EXPANDING and discards the result.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
		    			return;
		    		}
		    		if (playlist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// AudioService receives the original playlist, before currentPlaylist is
		    			// swapped for the expanded one below.
		    			AudioService.notifyPlaylistExpanded(original);
		    			// send broadcast
		    			if (playlist != null) {
		    				final Intent bIntent = new Intent();
		    	    	    bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    	    	    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    	    currentPlaylist = playlist;
		    	    	    bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	    	    broadcaster.sendBroadcast(bIntent);
		    			}
		    			// Status then moves from EXPANDED to SAVING, and ends as SAVED or
		    			// ERROR_SAVING, under the same file name.
		    			if (saveAfterExpanding) {
		    				savePlaylist(playlist, filename);
		    			}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
			    		return;
					}
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current; a null current playlist is reported as ERROR_SAVING
				// by savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	    	} else if (ACTION_CANCEL.equals(action)) {
	    		// cancelling is handled in onStartCommand()
	    	}
		}

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, while
			// onHandleIntent may still be busy on the worker thread, so the cancel takes effect at
			// once instead of waiting in the queue.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf asks the service to stop. The cancel intent is still passed to super
				// below, so it is queued and reaches the empty branch in onHandleIntent.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

}
