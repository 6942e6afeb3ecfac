/*
 * Loads, expands and saves playlists on the worker thread of an IntentService and reports each
 * outcome through local broadcasts. LOAD, EXPAND and SAVE intents are handled one at a time in
 * onHandleIntent. CANCEL is caught in onStartCommand on the main thread, where it flags the loader
 * and expander in flight. Progress is recorded as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so static helpers such as isLoading can answer from any ContextWrapper. The
 * static currentPlaylist is shared across intents: loading or expanding sets it, and EXPAND and
 * SAVE read it.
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

//含義似乎是對PlaylistBuilder和PlaylistLoader的封裝 (PlaylistManager似乎是PlaylistBuilder和PlaylistLoader的manager)
public class Audioplayer_1596286269_15d1a9cde4_PlaylistManager extends IntentService {
	/**
	 * Ends in a dot so names can be appended; it prefixes actions and broadcasts and is exposed by
	 * getPrefix.
	 */
	private static final String NS = "com.lordezo.nabulsi.Audioplayer_1596286269_15d1a9cde4.PlaylistManager.";

	// Intent extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_NS = "com.lordezo.nabulsi.PlaylistManager.";

	/**
	 * The regex removes only one trailing dot, so the preferences file is named by the prefix with
	 * its final dot dropped.
	 */
	private static final String PREFS = NS.replaceAll("\\.$", "");

	/**
	 * Key under which saveStatus stores the status enum's name().
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = NS + "action.LOAD";

	private static final String ACTION_SAVE = NS + "action.SAVE";

	private static final String ACTION_EXPAND = NS + "action.EXPAND";

	private static final String ACTION_CANCEL = NS + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = NS
			+ "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = NS
			+ "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = NS
			+ "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = NS
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = NS + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_NS + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_NS + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_NS + "extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_NS + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_NS + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_NS
			+ "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_NS
			+ "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_NS
			+ "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_NS + "extra.PLAYLIST_ID";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by every load and save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives the service instance between intents and is visible to the static
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by CANCEL in onStartCommand; checked after a load and before an expansion is built.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1596286269_15d1a9cde4_PlaylistManager() {
		super("Audioplayer_1596286269_15d1a9cde4_PlaylistManager");
	}

	/**
	 * Because the max age is set explicitly, the one-day default in onHandleIntent only applies to
	 * LOAD intents built elsewhere.
	 */
	static Intent loadIntent(Context context, String filename) {
		// A max age of 0 turns off the check for a stale file.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1596286269_15d1a9cde4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing or unreadable file, or a cancelled or failed load. With
	 * maxAgeMillisecs 86,400,000 and a file stamped two days ago, age is 172,800,000, so status
	 * becomes STALE and nothing is returned. A negative age is treated as stale too. If the loader
	 * is cancelled or fails without throwing, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
			try {
				// Taken before load() so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0L
							&& (age < 0L || age > maxAgeMillisecs)) {
						errorStatus = PlaylistStatus.STALE;
						setStatus(errorStatus);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.notifyPlaylistLoaded(playlist);

					}
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written, so a fresh install reports neither
	 * loading nor saving.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(PREF_STATUS)) {
				String value = settings.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(value);
			}
		}
		return status;
	}

	public static String getPrefix() {
		return NS;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE will operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying the filename; only a completed save reaches SAVED and the
	 * PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					errorSaving = false;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored value in step, so the static readers see the same status as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is attached so receivers can tell which failure or cancellation
	 * occurred; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expansion can end
		// in a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load or expansion that is still in progress.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			// Skipped while status is SAVING so a save runs on; the loader is stopped by writing
			// its state field directly.
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// A cancelled load is reported as an error.
					if (this.cancelled
							|| (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING, or for LOADING when the
						// loader failed quietly; EXTRA_STATUS lets receivers tell these apart.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						if (playlist != null) {
							broadcastPlayListLoaded(filename, playlist);
						}
					}

				} else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already set by a load, an earlier expansion or
				// setCurrentPlaylist; without one it reports ERROR_EXPANDING with no id.
				Playlist init = Audioplayer_1596286269_15d1a9cde4_PlaylistManager.currentPlaylist;
				Playlist expanded = null;
				if (init != null) {
					String playlistId = init.id;
					// Each of the four ids must name a string array resource; the default 0 is
					// never a valid resource id.
					int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfter = false;
					// A null filename also passes this test, so a requested save then ends in
					// ERROR_SAVING inside savePlaylist.
					if (!"".equals(filename)) {
						saveAfter = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, init.id);
						return;
					} else if (init != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(
									init.id, init.name);
							if (this.expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// Only the tracks come from resources; all other metadata is
								// copied from the current playlist.
								expander.description = init.description;
								expander.author = init.author;
								expander.artwork = init.artwork;
								expander.source = init.source;
								expander.ownerClassName = init.ownerClassName;
								expanded = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked after build() so that a cancel arriving during the build still wins
					// over a result.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the original playlist; currentPlaylist becomes
						// the expanded one only inside the broadcast helper that follows.
						AudioService.notifyPlaylistExpanded(init);
						if (expanded != null) {
							broadcastPlayListExpanded(expanded);
						}
						if (saveAfter) {
							// Runs after currentPlaylist is replaced, moving status from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static playlist holds; null yields ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued for the worker; a
		// CANCEL intent is still passed to super and later reaches onHandleIntent, where it does
		// nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Handled here rather than in onHandleIntent so that the
				// work in progress is stopped at once.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlayListExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist get the expanded
			// playlist; the broadcast carries only its id.
			Audioplayer_1596286269_15d1a9cde4_PlaylistManager.currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlayListLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// As with expansion, the static playlist is updated before receivers are told, and
			// they get the filename and id, not the playlist.
			Audioplayer_1596286269_15d1a9cde4_PlaylistManager.currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

}
