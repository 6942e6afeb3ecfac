/*
 * Runs playlist work on a background worker thread. Load requests read a saved playlist file and
 * judge its age, expand requests build a new playlist from the current one plus track data in
 * string-array resources, and save requests write the current playlist to a file. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll progress through the static helpers. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. The current playlist lives in a static field
 * that load and expand replace and save reads.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lordezo.nabulsi.Playlist.PlaylistExpander;
import com.lordezo.nabulsi.Playlist.PlaylistLoader;
import com.lordezo.nabulsi.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596288801_40f84c2fe5_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, while extra keys use the separate
	 * EXTRA_PREFIX, so senders and receivers must use these exact constants.
	 */
	public static final String BROADCAST_PREFIX = getPrefix();
	private static final String EXTRA_PREFIX = "com.lordezo.nabulsi.PlaylistManager.";
	/**
	 * Preferences file that holds the last status under STATUS_KEY, so any ContextWrapper can read
	 * progress without a service instance.
	 */
	private static final String PREFERENCES_NAME = "com.lordezo.nabulsi.Audioplayer_1596288801_40f84c2fe5.PlaylistManager";

	public static final String ACTION_LOAD = BROADCAST_PREFIX.concat("action.LOAD");
	public static final String ACTION_EXPAND = BROADCAST_PREFIX.concat("action.EXPAND");
	public static final String ACTION_SAVE = BROADCAST_PREFIX.concat("action.SAVE");
	public static final String ACTION_CANCEL = BROADCAST_PREFIX.concat("action.CANCEL");
	
	public static final String EXTRA_FILES_RES_ID =  EXTRA_PREFIX.concat("extra.FILES_RES_ID");
	public static final String EXTRA_TITLES_RES_ID =  EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
	public static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
	public static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
	public static final String EXTRA_FILENAME =  EXTRA_PREFIX.concat("extra.FILENAME");
	public static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");
	public static final String EXTRA_MAX_AGE_MILLISECS =  EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");
	public static final String EXTRA_PLAYLIST_ID =  EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
	public static final String EXTRA_STATUS =  EXTRA_PREFIX.concat("extra.STATUS");
	
	/**
	 * Of the result actions, only ACTION_PLAYLIST_ERROR is public; the others are visible only
	 * within this class.
	 */
	private static final String ACTION_PLAYLIST_LOADED =  BROADCAST_PREFIX.concat("broadcast.PLAYLIST_LOADED");
	private static final String ACTION_PLAYLIST_EXPANDED =  BROADCAST_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
	private static final String ACTION_PLAYLIST_SAVED =  BROADCAST_PREFIX.concat("broadcast.PLAYLIST_SAVED");
	private static final String ACTION_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
	public static final String ACTION_PLAYLIST_ERROR =  BROADCAST_PREFIX.concat("broadcast.ERROR");
	private static final String STATUS_KEY =  "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, so it is
	 * volatile to make the write visible there.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance; it is set by setCurrentPlaylist or
	 * by a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1596288801_40f84c2fe5_PlaylistManager() {
		super("Audioplayer_1596288801_40f84c2fe5_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * the limit is above zero, so any saved copy is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent ret = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1596288801_40f84c2fe5_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return ret;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, failed or cancelled; the caller
	 * tells these cases apart through status. A failure or cancellation that throws no exception
	 * leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long stalePlaylistTime) {
		Playlist ret = null;

		loader = new PlaylistLoader();

		if (null != loader) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age in milliseconds of the loader's timestamp. For example, with a limit of
					// 86,400,000 and an age of 90,000,000, the age is over the limit, so the
					// result is STALE and null. A negative age, meaning a timestamp in the future,
					// also counts as stale.
					long loadingTime = currentTime - loader.timestamp;

					if (stalePlaylistTime > 0
							&& (loadingTime < 0 || loadingTime > stalePlaylistTime)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here, before onHandleIntent sends
						// ACTION_PLAYLIST_LOADED.
						AudioService.notifyPlaylistLoaded(ret);
					}
				}

			} catch (FileNotFoundException e) {
				// i.e. no previous local version of the playlist

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (null != preferences && preferences.contains(STATUS_KEY)) {
			ret = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}
	
	/**
	 * A static method, so it can be used while BROADCAST_PREFIX is initialised.
	 */
	public static String getPrefix () {
		return "com.lordezo.nabulsi.Audioplayer_1596288801_40f84c2fe5".concat(".PlaylistManager.");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1596288801_40f84c2fe5_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
	 * broadcast. Otherwise status moves from SAVING to SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel in onStartCommand or onDestroy acts on
			// this save loader.
			loader = new PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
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
	}

	/**
	 * Keeps the field and the preferences in step; every status change goes through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		putStatus(STATUS_KEY, this.status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a readStatus call from
				// another component sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read preferences, not the field, so they work from an activity while this
	 * service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status
				|| PlaylistStatus.EXPANDING == status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel unfinished work, but let a running save complete
		if (PlaylistStatus.SAVING != status) {
			// While the status is SAVING, this check is skipped, so a loader doing a save is left
			// to finish. Cancelling works by setting the loader's state directly.
			if (null != loader && (loader.isLoading() || loader.isSaving())) {
				loader.state = LoadState.CANCELLED;
			}
		}

		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

		/**
		 * Called on a single worker thread, one queued intent at a time, so load, expand and save
		 * never overlap within one service instance.
		 */
		@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				// Without the extra, the limit is 86,400,000 ms, which is 24 hours;
				// createLoadIntent always passes 0 instead.
				final long stalePlaylistTime = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 1 * 60 * 60 * 24 * 1000 /* 24 hours */);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, stalePlaylistTime);

					// Checked after loading returns. An expander left over from an earlier expand
					// in the same instance also counts if it was cancelled.
					if (cancelled || (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (null != playlist) {
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before sending, so a receiver that calls getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra tells why loading gave nothing: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed without an exception.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				if (null == currentPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is kept before currentPlaylist can be replaced further down, so error
					// broadcasts name the original playlist.
					final String playlistId = currentPlaylist.id;
					// A missing id extra defaults to 0, which is not a valid resource id, so all
					// four array ids must be supplied.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// True only when the extra is set and the filename is not empty. A null
					// filename still passes, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (null != currentPlaylist) {

						Resources resources = getResources();
						if (null != resources) {
							// The expander takes the id and name from the current playlist, and
							// the remaining metadata is copied over before the tracks are added
							// from the four arrays.
							expander = new PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);
							if (null != expander) {
								String[] sources = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.folder = currentPlaylist.folder;
								expander.source = currentPlaylist.source;
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								playlist = expander.addTracks(sources, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != playlist) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist that was expanded, because
						// currentPlaylist is replaced only below.
						AudioService.notifyPlaylistExpanded(currentPlaylist);

						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// Saves the expanded playlist, which is by then currentPlaylist.
							// savePlaylist sends its own saved or error broadcast after
							// ACTION_PLAYLIST_EXPANDED.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Status is set to SAVING before the save starts so that onDestroy spares the
				// loader. savePlaylist changes it to ERROR_SAVING if there is no current playlist
				// or no filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Status is always included and read from the field, so it reflects the most recent setStatus.
	 * The filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a cancel
	 * reaches a load, expand or save that is already running. super.onStartCommand still queues
	 * the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (null != loader) {
					loader.state = LoadState.CANCELLED; 
				}
				if (null != expander) {
					expander.cancel();
				}
				
				// Asks the service to stop once the running loader and expander have been flagged
				// as cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
