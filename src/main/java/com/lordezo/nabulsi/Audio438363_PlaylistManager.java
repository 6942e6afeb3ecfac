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
 * IntentService that handles load, expand and save requests one at a time on a worker thread.
 * Results go out as local broadcasts whose actions start with ACTION_PREFIX. The status is
 * mirrored into SharedPreferences so isLoading, isExpanding and isSavingOrExpanding work from any
 * context.
 */
public class Audio438363_PlaylistManager extends IntentService {
	
	// Name of the SharedPreferences file used to share the status of PlaylistManager
	// with other processes
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.lordezo.nabulsi.Audio438363.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFS_STATUS_PREF = "STATUS";
	
	private static final String ACTION_PREFIX = "com.lordezo.nabulsi.Audio438363.PlaylistManager.";
	
	private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; 
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; 
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; 
	
	private static final String EXTRA_PREFIX = "com.lordezo.nabulsi.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * 24 hours. It applies only when a load intent has no max-age extra; createLoadIntent always
	 * puts 0, which disables the check.
	 */
	private static final long LONG_DEFAULT_MAX_AGE = 86400000L;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives each service instance for as long as the process lives, and is shared
	 * by every request.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Returns a new Intent object that will cause PlaylistManager to load a Playlist.
	 * @param context context for the Intent
	 * @param filename filename of the Playlist to load
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio438363_PlaylistManager.ACTION_LOAD, null, 
			context, Audio438363_PlaylistManager.class);
		intent.putExtra(Audio438363_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 here means the age of the loaded Playlist is not checked
		intent.putExtra(Audio438363_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Actual implementation method to load a Playlist.
	 * @param filename filename to load
	 * @param maxAgeMillisecs max age as milliseconds. If this argument is <= 0, the age 
	 *        is not checked.
	 * @return the Playlist, or null if it could not be loaded, was not yet defined or was too old
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Record timestamp prior to load starting, then compute age and
				// determine if it is older than the max
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the stored Playlist at the moment loading began. A Playlist stamped
					// 90,000,000 ms earlier with a max of 86,400,000 is STALE and is never read.
					long age = timestamp - loader.timestamp;

					// Check the age only if the age is passed as 1 or more milliseconds
					if (maxAgeMillisecs > 0) {
						// Either the age can't be determined, or it's from the future, or it's
						// older than the max. In any case we have to treat it as stale
						if ((age < 0) || (age > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							// A stale Playlist is not read at all; the caller receives null and
							// broadcasts NOT_LOADED with STALE as its status.
							return null;
						}
					}
					// If reading throws an IOException, FRESH is never set, the catch sets
					// ERROR_LOADING and null is returned.
					playlist = loader.getPlaylist(this);
					
					// Once its successfully loaded, save the updated status
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.notifyPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnf) {
				// Can't find file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns the current status of PlaylistManager
	 * @return the status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			Audio438363_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, 0);
		if ((prefs != null) && prefs.contains(Audio438363_PlaylistManager.PLAYLIST_MANAGER_PREFS_STATUS_PREF)) {
			// The stored string must be a PlaylistStatus constant name; saveStatusPref only writes
			// value.name().
			status = PlaylistStatus.valueOf(prefs.getString(
				Audio438363_PlaylistManager.PLAYLIST_MANAGER_PREFS_STATUS_PREF, 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the ACTION prefix used for filtering and matching messages broadcast by 
	 * PlaylistManager
	 * @return ACTION prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
	/**
	 * Utility to set the current Playlist
	 * @param playlist playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Implements the code for saving the current Playlist
	 * @param playlist playlist to save
	 * @param filename filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Bail if we don't have a Playlist or filename; we won't do anything. 
		// But set error first.
	    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
	    	return;
	    }
	    setStatus(PlaylistStatus.SAVING);
	    
	    // Detach a Playlist loader to do the saving
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) return;
    
	    // Now save the Playlist
	    try {
	    	loader.save(this, filename);
	    	
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
	    	return;
	    }
	    catch (IOException ie) {
	    	ie.printStackTrace();
	    }
	    
	    // If here, an error occured. Set the error status and broadcast it
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	}

	/**
	 * broadcastError reads this.status, so every error path must call this before broadcasting.
	 * commit() writes synchronously, so readStatus in another process sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Make sure any other processes know what our status is, as well
		saveStatusPref(PLAYLIST_MANAGER_PREFS_STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatusPref(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			Audio438363_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
			    editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); 
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the current Playlist
	 * @return the Playlist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Reports whether PlaylistManager is in the middle of expanding a Playlist
	 * @return true if Playlist expansion is in progress, false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		expanding = status == PlaylistStatus.EXPANDING;
		return expanding;
	}
	
	/**
	 * Reports whether PlaylistManager is in the middle of loading or expanding a Playlist
	 * @return true if Playlist loading or expanding is in progress, false if not
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		loading = ((status == PlaylistStatus.LOADING) ||
					(status == PlaylistStatus.EXPANDING));
		return loading;
	}
	
	/**
	 * Reports whether PlaylistManager is in the middle of saving or expanding
	 * a Playlist
	 * @return true if Playlist  saving or expanding is in progress, false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean processing = false;
		PlaylistStatus status = readStatus(context);
		processing = ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING));
		return processing;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Handles clean up tasks for the service
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is not cancelled and the
		// write can finish.
		if (status != PlaylistStatus.SAVING) {
			// Only try to cancel the Playlist loader if not saving
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Constructor
	 */
	public Audio438363_PlaylistManager() {
		super("Audio438363_PlaylistManager");
	}
	
	/**
	 * Called by the WorkerThread for this Service
	 * @param intent the incoming Intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Loading a Playlist?
			if (Audio438363_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(Audio438363_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(Audio438363_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
					Audio438363_PlaylistManager.LONG_DEFAULT_MAX_AGE);
		
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    		return;
				}
			
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Need to check cancellation here, as well
				if (this.cancelled || (loader != null) && loader.isCancelled() || (builder != null) && builder.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// If the Playlist loaded, broadcast that
				// If here the Playlist is marked as stale, or an error occurred,
				// broadcast a different status
				if (playlist != null) {
					Intent myBroadcastIntent = new Intent();
					myBroadcastIntent.setAction(Audio438363_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
					myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, because LocalBroadcastManager delivers later on the main
					// thread and receivers read it through getCurrentPlaylist.
					Audio438363_PlaylistManager.currentPlaylist = playlist;
					myBroadcastIntent.putExtra(Audio438363_PlaylistManager.EXTRA_FILENAME, filename);
					myBroadcastIntent.putExtra(Audio438363_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(myBroadcastIntent);
				}
				else {
					Intent myBroadcastIntent = new Intent();
					myBroadcastIntent.setAction(Audio438363_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// When the loader reports cancelled or failed without throwing, loadPlaylist
					// sets no status, and LOADING from the start of this request is what gets
					// sent.
					myBroadcastIntent.putExtra(Audio438363_PlaylistManager.EXTRA_STATUS, status.name());
					myBroadcastIntent.putExtra(Audio438363_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(myBroadcastIntent);
				}
			}
			// Expanding a Playlist?
			else if (Audio438363_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist original = currentPlaylist;
				// Expanding needs a Playlist already loaded or set through setCurrentPlaylist.
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = original.id;
				final int filesResId = intent.getIntExtra(
					Audio438363_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
					Audio438363_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
					Audio438363_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
					Audio438363_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
					Audio438363_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this test, so a requested save still runs and
				// savePlaylist turns it into ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename)) && 
					intent.getBooleanExtra(
					Audio438363_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
				
				Playlist playlist = null;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				}
				else {
					if (original != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(original.id, original.name);
							if (builder != null) {
								// All four resource ids are required. A missing extra defaults to
								// 0, which is not a valid resource id, so getStringArray throws.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Reads the volatile field once, so the same builder is used for
								// every step below.
								Playlist.PlaylistBuilder currentBuilder = builder;
								currentBuilder.description = original.description;
								currentBuilder.author = original.author;
								currentBuilder.artwork = original.artwork;
								currentBuilder.source = original.source;
								currentBuilder.ownerClassName = original.ownerClassName;
								playlist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// The builder can be cancelled from onStartCommand during build(), so this is
				// checked before the result is reported.
				if ((builder != null) && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.notifyPlaylistExpanded(original);
					if (playlist != null) {
						Intent myBroadcastIntent = new Intent();
						myBroadcastIntent.setAction(
							Audio438363_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
						myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers that call getCurrentPlaylist
						// get the expanded Playlist.
						Audio438363_PlaylistManager.currentPlaylist = playlist;
						myBroadcastIntent.putExtra(Audio438363_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(myBroadcastIntent);
					}
					if (saveAfterExpanding) {
						// Saving runs only after EXPANDED has been broadcast; the status then
						// moves on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			// Saving a Playlist?
			else if (Audio438363_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(Audio438363_PlaylistManager.EXTRA_FILENAME);
            	// If there is no current Playlist or no filename, savePlaylist replaces SAVING
            	// with ERROR_SAVING and broadcasts the error.
            	savePlaylist(currentPlaylist, filename);
			}
			// Canceling is handled in onStartCommand
			else if (Audio438363_PlaylistManager.ACTION_CANCEL.equals(action)) {
		    }
		}
	}
	
	/**
	 * Runs on the main thread, while onHandleIntent runs on the single worker thread, so a cancel
	 * is seen here while an earlier request is still being processed. The volatile fields carry
	 * the flags across the two threads.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    if (Audio438363_PlaylistManager.ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	// Stop any running load or expansion
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
		    	stopSelf();
		    }
		}

		// The cancel intent is still queued by the superclass, so it also reaches onHandleIntent
		// later, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
