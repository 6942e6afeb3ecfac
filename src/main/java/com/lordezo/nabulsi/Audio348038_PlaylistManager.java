/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read progress from
 * any context. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read, so EXPAND needs a prior LOAD or setCurrentPlaylist. A CANCEL intent is
 * handled in onStartCommand on the main thread: it sets the cancel flag, marks the active loader
 * or builder cancelled, and stops the service.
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

public class Audio348038_PlaylistManager extends IntentService {
	/**
	 * broadcastError reads this field for its STATUS extra, so setStatus must run before any
	 * broadcastError call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The field is static, so it outlives one service instance and is shared with the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch the loader and builder
	 * from the main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio348038_PlaylistManager() {
		super("Audio348038_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.lordezo.nabulsi.Audio348038.PlaylistManager.action.LOAD", null, context, Audio348038_PlaylistManager.class);
		intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", filename);
		// A maxAge of 0 turns off the staleness check in loadPlaylist and overrides the 24-hour
		// default read in onHandleIntent.
		intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);	// no age limit
		return intent;
	}

	/**
	 * Loads the playlist from the specified file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return playlist;

		try  {
			// The current time is taken before loading, so age is measured from when the load
			// started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed()) {
				return playlist;
			}
			// For example, with maxAge 86,400,000 a file stamped 25 hours earlier has age
			// 90,000,000, so it is marked STALE and null is returned. A timestamp in the future
			// gives a negative age and is also treated as stale.
			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) { // stale file
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only the FRESH path notifies AudioService.
				AudioService.notifyPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			// No broadcast is sent here; onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
			// status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty name fails before any loader is created, and broadcasts
		// ERROR with the status ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);	
		// This replaces the loader field, so a CANCEL that arrives now marks this save loader as
		// cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// The preferences file is named after the action prefix without its trailing dot, the same
		// name getStatus reads.
		SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0,getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS")) {
			// The stored enum name is turned back into a value with valueOf; when no STATUS key
			// exists the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return "com.lordezo.nabulsi.Audio348038.PlaylistManager.";
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String chngAction = intent.getAction();
			if (("com.lordezo.nabulsi.Audio348038.PlaylistManager.action.LOAD").equals(chngAction)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAge = intent.getLongExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);	// total 24 hours = 1000 * 60 * 60 * 24 = 86 400 000 ms
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns. The cancelled flag,
					// once set by onStartCommand, stays true for the life of this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can call
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries what loadPlaylist recorded, such as STALE or
						// NOT_FOUND. A loader that failed without throwing leaves it at LOADING.
						broadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (("com.lordezo.nabulsi.Audio348038.PlaylistManager.action.EXPAND").equals(chngAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND rebuilds the playlist from the current playlist's metadata plus four
				// string-array resources named by the intent.
				Playlist input = currentPlaylist;
				if (input == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String identifier = input.id;
				final int filesResId = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
				// A save follows only when the filename is not empty and the extra is true. A null
				// filename still reaches getBooleanExtra, and savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist playlist = null;

				if (cancelled) {	// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, input.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(input.id, input.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							builder.author = input.author;
							builder.artwork = input.artwork;
							builder.description = input.description;
							builder.source = input.source;
							builder.ownerClassName = input.ownerClassName;
							// The metadata is copied from the input, so only the track list
							// differs from the current playlist.
							playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This catches a cancel that arrived while the builder was running.
				if (expander != null && expander.isCancelled()) {	// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, identifier);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the pre-expansion input before currentPlaylist is
					// replaced by the expanded playlist.
					AudioService.notifyPlaylistExpanded(input);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding) {
						// The save runs after the EXPANDED broadcast, so receivers see that
						// broadcast first and then SAVED or ERROR.
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, identifier);
				}
				return;
			} else if (("com.lordezo.nabulsi.Audio348038.PlaylistManager.action.SAVE").equals(chngAction)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever currentPlaylist holds; if it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME"));
			} 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String chngAction = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs queued intents one by one, so a
			// CANCEL would otherwise wait behind the running work.
			if (("com.lordezo.nabulsi.Audio348038.PlaylistManager.action.CANCEL").equals(chngAction)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// broadcastManager must exist before any intent is handled, because every result path
		// sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is not cancelled on destroy, so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
