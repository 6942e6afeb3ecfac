/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in shared preferences, so the static helpers can read it from other components. A
 * successful load or expand replaces the static current playlist before its broadcast goes out,
 * and SAVE writes that current playlist to a file. A CANCEL intent is acted on in onStartCommand
 * on the main thread: it raises a flag and cancels the running loader or expander, and the worker
 * checks for this after loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling time consuming asynchronous 
 * playlist management tasks in a service on a separate handler thread.
 */
public class Audio438360_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by this instance, mirrored to preferences by setStatus; broadcastError
	 * copies its name into the STATUS extra, and onDestroy reads it on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the latest load or save; volatile so onStartCommand and onDestroy can mark it
	 * cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so one current playlist is shared by every instance of the service and by callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker; no shown code sets it back
	 * to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Each action is the prefix plus a suffix, e.g.
	 * "com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	private static final String PLAYLIST_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = 
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = 
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = 
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * ERROR broadcasts carry the status name, plus the file name and playlist id when they are
	 * known.
	 */
	private static final String ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio438360_PlaylistManager() {
		super("Audio438360_PlaylistManager");
	}
	
	/**
	 * Shared by action names, broadcast actions and, without the trailing dot, the preferences
	 * file name; extra keys use a separate "com.lordezo.nabulsi.PlaylistManager.extra." prefix
	 * instead.
	 */
	public static String getActionPrefix() {
	    return "com.lordezo.nabulsi.Audio438360.PlaylistManager.";
	}
	
	/** Creates an intent that loads the given playlist file. */
	static Intent createLoadIntent(Context context, String fileName) {
	    // Explicit intent aimed at this service with no data URI; the LOAD action string must
	    // match the one checked in onHandleIntent.
	    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, 
	                                    context, Audio438360_PlaylistManager.class);
	    intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", fileName);
	    
	    // maxAgeMillis = 0 means there is no max age restriction.
	    intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    
	    return intent;
	}
	
	/**
	 * Reads the status persisted by storeStatus, returning UNKNOWN when nothing is stored yet; an
	 * entry that is not an enum constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is the action prefix minus its final dot, the same name storeStatus writes
        // to.
        SharedPreferences prefs = 
            context.getSharedPreferences(getActionPrefix().substring(0, 
                    getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers find out from the persisted status whether a load or expand is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
			}
	
	/**
	 * Returns the loaded playlist only when the load completes and passes the age check; otherwise
	 * it returns null, and the status explains why, except that a cancelled or failed load leaves
	 * it at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
	    Playlist playlist = null;
	    // Kept in the field so onStartCommand and onDestroy can cancel this load from the main
	    // thread.
	    playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load, so the time the load itself takes is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				// get the file's last modified time.
				playlistLoader.load(this, fileName);
				
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed()) {
					// Example: maxAgeMillis 86400000 (one day) and a timestamp two hours old give
					// elapsed 7200000, which passes, so the status becomes FRESH. A timestamp
					// later than now gives a negative elapsed and STALE, unless maxAgeMillis is
					// zero or less.
					long elapsed = now - playlistLoader.timestamp;
					
					// if maxAgeMillis is positive, the playlist must be at 
					// most this many milliseconds old.
					if (maxAgeMillis <= 0 || (elapsed >= 0 
							&& elapsed <= maxAgeMillis)) {
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						// A stale file is not read, so the method returns null and the caller
						// broadcasts PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass, which
				// keeps NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    /**
     * Sends the status name with it, so a receiver can tell which operation failed and how.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", 
                            playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field and the preferences are kept in step, so readStatus from another component sees
     * the same value this instance uses.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // store the status so that it can be read through readStatus().
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, 
                        getActionPrefix().length() - 1), 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the worker goes on
                // to its next step.
                editor.commit();
            }
        }
    }
	
	/**
	 * Lets other components set the playlist that a later EXPAND or SAVE intent will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}
	
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in this class goes through it and none of them runs
        // before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING 
                && playlistLoader != null && (playlistLoader.isPending() 
                        || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() 
                                        || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
	
    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise
     * success sets SAVED and broadcasts PLAYLIST_SAVED, and an IOException sets ERROR_SAVING and
     * broadcasts ERROR.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field, so a later CANCEL or onDestroy sees this save's loader rather than
        // an earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
                return;
            }
        }
    }
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * 
	 * @param intent containing the playlist file name, action and data.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Actions are matched by exact string, so an intent with an unknown action passes
			// through doing nothing.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
			    setStatus(PlaylistStatus.LOADING);
			    final String fileName = intent.getStringExtra(
						"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
				
				// maxAgeMillis is the maximum time between the playlist 
				// artifact's last dateModified value and the current 
				// system time.  A value of 0 means the playlist loads, no 
				// matter how old it is.
				final long maxAgeMillis = 
						intent.getLongExtra(
				                "com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// Checked after the status becomes LOADING, so the error broadcast reports
				// ERROR_LOADING and carries no file name.
				if (fileName == null || "".equals(fileName)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
				    broadcastError(fileName, null);
				    return;
				}
				
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Any cancellation marker wins over the load result, even when loadPlaylist
				// returned a playlist.
				if (cancelled 
				        || (playlistLoader != null && playlistLoader.isCancelled()) 
				        || (playlistExpander != null 
				        && playlistExpander.isCancelled())) {
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(fileName, null);
				} else if (playlist == null) {
                    // The status extra holds the reason the load produced nothing: LOADING after a
                    // failed load, STALE, NOT_FOUND or ERROR_LOADING.
                    Intent bIntent = new Intent();
                    bIntent.setAction(PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS", 
                                     status.name());
                    bIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", 
                                     fileName);
                    broadcastManager.sendBroadcast(bIntent);
				} else {
				    if (playlist != null) {
				        Intent bIntent = new Intent();
				            bIntent.setAction(PLAYLIST_LOADED);
				            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the playlist just loaded.
                            currentPlaylist = playlist;
				            bIntent.putExtra(
				            		"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", fileName);
				            bIntent.putExtra(
				                    "com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            broadcastManager.sendBroadcast(bIntent);
				        }
				    }
				} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			        setStatus(PlaylistStatus.EXPANDING);
			        // Works on whatever playlist is current when the intent is handled, not on one
			        // passed in the intent.
			        final Playlist playlist = currentPlaylist;
			        if (playlist != null) {
			        	final String loadedPlaylistId = playlist.id;
			            Playlist expandedPlaylist = null;
			            // Each of the four extras defaults to 0 when absent, and that value is
			            // passed straight to getStringArray.
			            int trackFilesResId = 
			            		intent.getIntExtra(
			            				"com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID", 0);
			            int trackTitlesResId = 
			            		intent.getIntExtra(
			            				"com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID", 0);
			            int trackDescriptionsResId = 
			            		intent.getIntExtra(
			            				"com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			            int trackTypesResId = 
			            		intent.getIntExtra(
			            				"com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			            String fileName = intent.getStringExtra(
			            		"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
			            // A null file name passes this check, so with the flag set it reaches
			            // savePlaylist, which then reports ERROR_SAVING.
			            boolean saveAfterExpanding = !"".equals(fileName) 
			                    && intent.getBooleanExtra(
                                "com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			            
			            // A CANCEL received before this point ends the action before any resources
			            // are read.
			            if (cancelled) {
			                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
			            } else if (playlist != null) {
			                Resources res = getResources();
			                if (res != null) {
			                	// The expander starts from the source playlist's id and name, then
			                	// copies its remaining metadata before the tracks from the four
			                	// string arrays are added and build produces the new playlist.
			                	playlistExpander = 
			                			new Playlist.PlaylistExpander(playlist.id, 
			                					playlist.name);
			                	if (playlistExpander != null) {
					                final String[] trackFiles = 
					        				res.getStringArray(trackFilesResId);
					                final String[] trackTitles = 
					                		res.getStringArray(trackTitlesResId);
					                final String[] trackDescriptions = 
					                		res.getStringArray(
					                				trackDescriptionsResId);
					                final String[] trackTypes = 
					                		res.getStringArray(trackTypesResId);
					                Playlist.PlaylistExpander expander = playlistExpander;
					                expander.description = playlist.description;
					                expander.artwork = playlist.artwork;
					                expander.author = playlist.author;
					                expander.source = playlist.source;
					                expander.ownerClassName = playlist.ownerClassName;
					                expandedPlaylist = 
					                		expander.addTracks(trackFiles, trackTitles, 
					                		trackDescriptions, trackTypes).build();
					            }
			                }
			                
			            }
                         // A cancel from onStartCommand during addTracks or build is reported as
                         // CANCELLED_EXPANDING, even if a playlist was built.
                         if (playlistExpander != null 
                                && playlistExpander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        } else if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist read at the start of the action;
                            // currentPlaylist becomes the expanded one only on the next lines.
                            AudioService.notifyPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(PLAYLIST_EXPANDED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast, so its id is the expanded
                                // playlist's id and receivers can fetch it at once.
                                currentPlaylist = expandedPlaylist;
                                bIntent.putExtra(
                                        "com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", 
                                		currentPlaylist.id);
                                broadcastManager
                                .sendBroadcast(bIntent);
                            }
                            // The save runs on the same worker thread before the next queued
                            // intent, and its status replaces EXPANDED.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            // Reached when the resources were null, so no playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    } else {
                            // No current playlist was set, so there is no id to report.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, null);
                    }
                } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                    // savePlaylist sets SAVING again on a valid request or ERROR_SAVING on a bad
                    // one, so this value is short-lived.
                    setStatus(PlaylistStatus.SAVING);
                    savePlaylist(currentPlaylist, 
                    		intent.getStringExtra(
                    				"com.lordezo.nabulsi.PlaylistManager.extra.FILENAME"));
                } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                    // cancelling is handled in onStartCommand()
                }
            }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, unlike onHandleIntent, so a running load
        // or expand can be stopped without waiting for the worker queue.
        if (intent != null && (getActionPrefix() + "action.CANCEL")
                .equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again unless a
            // save is in progress.
            stopSelf();
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Carries only the file name; the saved playlist is the one passed to savePlaylist.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", 
        							fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
