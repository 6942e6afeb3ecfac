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
 * Handles LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is acted
 * on in onStartCommand on the main thread, so it can set flags while a request is still running.
 * Status is kept in shared preferences so the static is* helpers can read it without this
 * instance.
 */
public class Audioplayer_1596288188_d79086214d_PlaylistManager extends IntentService {
	
	/** Playlist instance of the current playlist
	 */
	private static Playlist currentPlaylist;
	
    /** Status of PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;

    /** Playlist loader object. */
    private volatile Playlist.PlaylistLoader loader;
    
	/** Playlist expander object. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** Flag indicating if loading/expanding should be cancelled
	 */
	private volatile boolean cancelled;
    
    /** Local Broadcast Manager. */
	private LocalBroadcastManager broadcastManager;
	
	/** Returns the prefix used to create intent actions for the PlaylistManager. */
	public static String getActionPrefix(){
		return "com.lordezo.nabulsi.Audioplayer_1596288188_d79086214d.PlaylistManager.";
	}

	/** Constructor. */
	public Audioplayer_1596288188_d79086214d_PlaylistManager() {
		super("Audioplayer_1596288188_d79086214d_PlaylistManager");
	}
	
	/** Creates an Intent to load a playlist asynchronously.
	 * 
	 * @param context The application context.
	 * @param playListFilename The filename of the playlist to load.
	 * @return An Intent instance.
	 */
	static Intent createLoadIntent(Context context, String playListFilename){
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1596288188_d79086214d_PlaylistManager.class);
		result.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playListFilename);
		// A max age of 0 turns the staleness check off, so playlists loaded through this intent
		// never become STALE. The 24-hour default applies only when the extra is absent.
		result.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}
	
	/** Loads the specified playlist from file.
	 * 
	 *  @param playlistFilename The filename of the playlist to load.
	 *  @param expiresAfterMillisecs The number of milliseconds that the currentPlaylist must have been loaded
	 *  	before it's considered STALE.
     *  @return a playlist instance or null. 
     */
	private Playlist loadPlaylist(final String playlistFilename, final long expiresAfterMillisecs){
		Playlist result = null;
		// Load playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	        try {
	        	// The time is captured before loading. A saved timestamp later than this gives a
	        	// negative age, which counts as stale.
	        	final long now = System.currentTimeMillis();
		        // Load playlist from file
	        	loader.load(this, playlistFilename);
	        	// Check if loader was interrupted
	        	if (loader.isCancelled() || loader.hasFailed()){
	        		// Returns null without changing the status, so a failed or cancelled load
	        		// leaves the LOADING status set by the caller.
	        		return result;
	        	}
	        	// Check if we loaded a valid playlist and it's not STALE (just ignore 'expiration' if expiresAfterMillisecs == 0)
	        	final long age = now - loader.timestamp;
	        	// Example: with a limit of 86400000 and a playlist saved 90000000 ms earlier, the
	        	// age exceeds the limit and the result is STALE.
	        	if (expiresAfterMillisecs > 0L && (age < 0L || age > expiresAfterMillisecs)){
	    	    	setStatus(PlaylistStatus.STALE);
        			return result;
    	    	}
	        	// Get playlist
	        	result = loader.getPlaylist(this);
    	    	setStatus(PlaylistStatus.FRESH);
	        	// AudioService is notified before the caller checks for cancellation, so it can
	        	// receive a playlist that is then reported as CANCELLED_LOADING.
	        	AudioService.notifyPlaylistLoaded(result);
	        } catch (FileNotFoundException e) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return result;
	}
	
	/** Get saved PlaylistStatus.
	 * 
	 * @param context The context used to read the shared preferences.
	 * @return The saved status, or UNKNOWN if none was saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in putStatus.
        SharedPreferences settings = context.getSharedPreferences("com.lordezo.nabulsi.Audioplayer_1596288188_d79086214d.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null){
        	if (settings.contains("STATUS")){
        		// valueOf throws IllegalArgumentException if the stored name matches no
        		// PlaylistStatus constant.
        		result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
		return result;		
	}	
	
	/** Sets the current playlist.
	 * 
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/** Saves the specified playlist to file.
	 * 
	 * @param playlist The playlist to save to the filesystem.
	 * @param playlistFilename The filesystem path of the file to save into.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename){
		// A null or empty filename fails without touching the filesystem. The error broadcast then
		// carries no FILENAME extra when the name is null.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)){
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load-time loader, so onDestroy and CANCEL now act on this saver.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null){
			return;
		}
        try {
            // Save playlist to file
        	loader.save(this, playlistFilename);
	    	setStatus(PlaylistStatus.SAVED);
        	broadcastPlaylistSaved(playlistFilename);
        } catch (IOException e){
			e.printStackTrace();
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(playlistFilename, null);
        }
	}
	
	/** Sets the PlaylistManager status and saves it to application context.
	 * 
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Both copies must stay in step. The field feeds the STATUS extra of broadcasts, and the
		// preference feeds getStatus.
		putStatus("STATUS", status);
	}	
	
	/** Broadcasts an intent: Playlist SAVED succesfully.
	 * 
	 * @param playlistFilename The filepath of the playlist.
	 */
	private void broadcastPlaylistSaved(String playlistFilename){
		final Intent playlistBroadcastIntent = new Intent();
		playlistBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(playlistBroadcastIntent);
	}
	
	/** Saves current status to application context.
	 * 
	 * @param section The Shared Preferences key.
	 * @param status The PlaylistStatus value to save.
	 */
	private void putStatus(String section, PlaylistStatus status){
        SharedPreferences settings = getSharedPreferences("com.lordezo.nabulsi.Audioplayer_1596288188_d79086214d.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null){
        	SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
		    	editor.putString(section, status.name());
		        // commit writes synchronously, so the new status is readable as soon as this
		        // returns.
		        editor.commit();
	        }
        }		
	}
	
	/** Broadcasts an intent: Error loading, expanding or saving playlist
	 * 
	 * @param playlistFilename The filepath of the playlist, or null.
	 * @param playlistId The ID of the playlist, or null.
	 */
	private void broadcastError(String playlistFilename, String playlistId){
		final Intent playlistBroadcastIntent = new Intent();
		playlistBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, so callers must call setStatus before
		// broadcastError.
		playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null){
			playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null){
			playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(playlistBroadcastIntent);
	}
	
	/** Returns the current playlist.
	 * 
	 * @return The current playlist.
	 */	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Returns true if the saved status is EXPANDING. */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}		

	/** Returns true if the saved status is LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the saved status is SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Called when the PlaylistManager is created. */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/** Called when the PlaylistManager is destroyed. */
	@Override
	public void onDestroy() {
		// Try to interrupt the loader unless it is currently saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())){
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/** onHandleIntent
	 * This method is invoked on the worker thread with a request to process. 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Parse intent
		if (intent != null) {
			final String action = intent.getAction();
			// Load playlist
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Set before validation, so isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
		        final String playlistFilename = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
		        // Default maximum age: 24 hours
				final long maxAge = intent.getLongExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		        
		        // Filename cannot be null or empty
		        if (playlistFilename == null || "".equals(playlistFilename)){
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(playlistFilename, null);
					return;
		        }
		    	Playlist playlist = loadPlaylist(playlistFilename, maxAge);
		    	// Has PlaylistManager been cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(playlistFilename, null);
					return;
				}
		    	if (playlist != null){
			    	// Broadcast an intent: Playlist Loaded
		    		if (playlist != null){	
			    		final Intent playlistBroadcastIntent = new Intent();
			    		playlistBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			    		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Update our current playlist
			    		currentPlaylist = playlist;
			    		// Include playlist filename and ID
						playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playlistFilename);
						playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(playlistBroadcastIntent);
					}
		    	}
		    	else {
			    	// Broadcast an intent: Playlist NOT Loaded
		    		final Intent playlistBroadcastIntent = new Intent();
		    		playlistBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		    		playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
		    		// the loader reported failure.
		    		playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS", status.name());
					playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(playlistBroadcastIntent);
		    	}
			// Expand playlist
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
		        // Expansion works on currentPlaylist, so a playlist must already have been loaded
		        // or set.
		        final Playlist compressedPlaylist = currentPlaylist;
		        if (compressedPlaylist != null){
		        	final String compressedId = compressedPlaylist.id;
			        // Get parameters needed to expand specified compressed playlist
			        final int filesRes = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID", 0);
			        final int titlesRes = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID", 0);
			        final int descriptionsRes = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			        final int trackTypesRes = intent.getIntExtra("com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			        final String playlistFilename = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME");
			        // An empty filename disables saving. A null filename with the flag set still
			        // attempts the save, which ends in ERROR_SAVING.
			        final boolean write = !"".equals(playlistFilename) && intent.getBooleanExtra("com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			        
			        Playlist expandedPlaylist = null;
					// Cancelled?
					if (cancelled){
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, compressedPlaylist.id);
				    	return;
					}
					else {
		    			// Get resources
			    		final Resources resources = compressedPlaylist != null ? getResources() : null;
			    		if (resources != null){
			            	// Create playlist expander		            		
			            	expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.name);
			            	if (expander != null){
								String[] files = resources.getStringArray(filesRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes);
								String[] trackTypes = resources.getStringArray(trackTypesRes);
								
								// Set playlist expander properties from loaded playlist
			                    expander.description = compressedPlaylist.description;
			                    expander.author = compressedPlaylist.author;
			                    expander.ownerClassName = compressedPlaylist.ownerClassName;
			                    expander.shuffleMode = compressedPlaylist.shuffleMode;
			                    expander.repeatMode = compressedPlaylist.repeatMode;
			                    
			                    // Expand playlist
				                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			            	}
			    		}
					}
					// Cancelled?
		    		if (expander != null && expander.isCancelled()){
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, compressedId);
				        return;
		    		}
			        // Were we able to expand?
			        if (expandedPlaylist != null){
			        	// Update status
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// Broadcast PLAYLIST_EXPANDED 
			    		if (expandedPlaylist != null){	
			            	// Receives the compressed playlist and runs before currentPlaylist is
			            	// replaced.
			            	AudioService.notifyPlaylistExpanded(compressedPlaylist);
			    			
			    			final Intent playlistBroadcastIntent = new Intent();
			    			playlistBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			    			playlistBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// Update our current playlist
			    			currentPlaylist = expandedPlaylist;
			    			// Add expanded playlist ID to extra data of broadcasting intent
			    			playlistBroadcastIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistBroadcastIntent);
						}
			    		// Should we write the expanded playlist?
				        if (write){
			            	// Write playlist
			            	savePlaylist(expandedPlaylist, playlistFilename);
				        }
			        }
			        else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, compressedId);
			        }
		        }
		        else {
			        // Update status
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
					// There is no playlist to name, so both FILENAME and PLAYLIST_ID are omitted.
					broadcastError(null, null);
		        }
			// Save playlist
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves currentPlaylist. If none was loaded, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
		        // Get filename
		        final String playlistFilename = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME"); 
		        // Save playlist
				savePlaylist(currentPlaylist, playlistFilename);
			// Cancel playlist service
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
		        // Handled in onStartCommand
			}
		}
	}
	
	/** onStartCommand
	 * Allows us to handle special actions 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Parse intent
		if (intent != null){
			// Get action
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued. cancelled is never reset in
			// this instance, so later LOAD or EXPAND requests to it end as cancelled.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
		    	// Interrupt loader, if possible
		    	if (loader != null){
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    	}
		    	// Interrupt expander, if possible
		    	if (expander != null){
					expander.cancel();
		    	}
				// Stop service
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
