/*
 * Loads, expands and saves playlists on this IntentService's worker thread, and reports each
 * outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader, checks its age
 * and keeps the result in the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources and can then save it. SAVE writes
 * currentPlaylist to a file. Every status change goes both to the volatile field and to private
 * SharedPreferences, so the static query methods can read it from other components. A CANCEL
 * intent is acted on in onStartCommand, which sets flags that onHandleIntent checks after each
 * long step.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438357_PlaylistManager extends IntentService {
	/**
	 * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy can reach the load or save in
	 * progress and cancel it.
	 */
	private volatile com.lordezo.nabulsi.Playlist.PlaylistLoader loader;
	private volatile com.lordezo.nabulsi.Playlist.PlaylistBuilder expander;
	/**
	 * Static, so the playlist outlives each service instance and is shared by LOAD, EXPAND and
	 * SAVE across separate starts.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes a max age of 0, which turns off the staleness check in loadPlaylist because that
	 * check needs maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, String playlist) {
		Intent intentLoad = new Intent(
				"com.lordezo.nabulsi.Audio438357.PlaylistManager.action.LOAD",
				null, context, Audio438357_PlaylistManager.class);

		intentLoad.putExtra(
				"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME",
				playlist);
		intentLoad
				.putExtra(
						"com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS",
						0L);

		return intentLoad;
	}

	public Audio438357_PlaylistManager() {
			super("Audio438357_PlaylistManager");
			status = PlaylistStatus.UNKNOWN;

		}

	public static String getActionPrefix() {
		return "com.lordezo.nabulsi.Audio438357.PlaylistManager.";
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws. The status
	 * is set for each case, except cancel or failure, which leaves it at LOADING. Example: with
	 * maxAge 86400000 and a file stamped two days earlier, age is 172800000, which exceeds maxAge,
	 * so the status is STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null)
			return playlist;
		try {
			// Captured before the load, so age is measured from when loading began. A timestamp
			// after this moment gives a negative age, which also counts as stale.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);

			if (loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}

			long age = now - loader.timestamp;

			if (maxAge > 0
					&& (age < 0
							|| age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;

			}

			playlist = loader.getPlaylist(this);

			setStatus(PlaylistStatus.FRESH);

			// AudioService is told only after a fresh, successful load.
			AudioService.notifyPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);

		}

		return playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty file name with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a loader for writing and ends in SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		Playlist plToSave = playlist;
		
		if (plToSave == null || fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
				return;
			}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(plToSave);
		
    	if (loader == null)
			return;
    	
		try {
			loader.save(this, fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
    	setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(fileName);

    }
    
	/**
	 * The file name and playlist id extras are added only when they are non-null, so receivers
	 * must allow for either being absent.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent error = new Intent();
		error.setAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(
				"com.lordezo.nabulsi.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null)
			error.putExtra(
					"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME",
					fileName);
		if (playlistId != null)
			error.putExtra(
					"com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		broadcastManager.sendBroadcast(error);

	}
	
	private void broadcastPlaylistSaved(String fileName) {

		Intent saved = new Intent();
		saved.setAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(
				"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME",
				fileName);

		broadcastManager.sendBroadcast(saved);

	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		// Must be set before any broadcast; IntentService runs onCreate before it delivers any
		// intent to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish, because the check skips cancelling while the
		// status is SAVING.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; intents from createLoadIntent
				// always carry 0 instead.
				final long maxAge = intent
						.getLongExtra(
								"com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				Playlist playlist = loadPlaylist(fileName, maxAge);

				// Cancellation is tested before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
						){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				
				else if (playlist == null) {
					// The STATUS extra tells receivers the reason: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING if the loader itself failed.
					Intent notLoaded = new Intent();
					notLoaded
							.setAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded
							.putExtra(
									"com.lordezo.nabulsi.PlaylistManager.extra.STATUS",
									status.name());
					notLoaded
							.putExtra(
									"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME",
									fileName);
	
					broadcastManager.sendBroadcast(notLoaded);
				}
				else {

					if (playlist != null) {

						Intent loaded = new Intent();
						loaded.setAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success, so a failed load leaves the previous current
						// playlist in place.
						currentPlaylist = playlist;
						loaded.putExtra(
								"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME",
								fileName);
						loaded.putExtra(
								"com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);

						broadcastManager.sendBroadcast(loaded);
					}
				}
				
			} else if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the last loaded or set playlist. When there is none, ERROR_EXPANDING is
				// broadcast with neither file name nor id.
				Playlist pl = currentPlaylist;
				boolean fail = false;
				Playlist expanded = null;
				if (pl != null) {
					String oldId = pl.id;
				
					// The four resource ids name string arrays that are read together and passed
					// to addTracks.
					int filesResId = intent
							.getIntExtra(
									"com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID",
									0);
				
					int titlesResId = intent
							.getIntExtra(
									"com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID",
									0);
				
					int descrResId = intent
							.getIntExtra(
									"com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
				
					int trackTypesResId = intent
							.getIntExtra(
									"com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
				
					String fileName = intent
							.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
				
					boolean saveAfterExpanding = false;
				
					// The save flag is ignored when the file name is the empty string. A null name
					// still reads it, and savePlaylist then rejects the name.
					if (!("".equals(fileName)))
						saveAfterExpanding = intent
								.getBooleanExtra(
										"com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null) {
						Resources res = getResources();
					
						if (res != null) {
							
							// The builder takes only id and name; the lines below copy the other
							// metadata so the expanded playlist keeps it.
							expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							if (expander != null) {
							
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descr = res
										.getStringArray(descrResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
							
								expander.author = pl.author;
								expander.source = pl.source;
								expander.description = pl.description;
								expander.artwork = pl.artwork;
								expander.ownerClassName = pl.ownerClassName;
								expanded = expander.addTracks(files, titles, descr, trackTypes).build();
							}
							
						} else
							fail = true;
					}
					
					// Cancellation is reported with the id of the playlist that was being
					// expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
						return;
					} else if (expanded == null) {
						fail = true;
					}

					if (!fail) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.notifyPlaylistExpanded(pl);
					
						if (expanded != null) {
							// Broadcast the expanded playlist
							Intent expandedPl = new Intent();
							expandedPl.setAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedPl.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later SAVE writes it.
							currentPlaylist = expanded;
							expandedPl.putExtra(
								"com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(expandedPl);
						}
					
						if (saveAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Writes whatever currentPlaylist holds; a null playlist is reported by
				// savePlaylist as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = currentPlaylist;
				String fileName = intent
						.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");

				savePlaylist(pl, fileName);

			}
            else if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.action.CANCEL"
                    .equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}

	}

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while an earlier intent is still being handled. The CANCEL intent is still passed to super
     * and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && 
            "com.lordezo.nabulsi.Audio438357.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Reads the persisted status, so it works from any ContextWrapper without the service running;
	 * it returns UNKNOWN if nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = wrapper.getSharedPreferences("com.lordezo.nabulsi.Audio438357.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;

	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as setStatus returns.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				"com.lordezo.nabulsi.Audio438357.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

}
