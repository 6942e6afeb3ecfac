/*
 * Shows one audio playlist as a list with a player bar for play, pause, seek, previous, next,
 * shuffle and repeat, plus per-track sharing, details and setting a track as ringtone,
 * notification or alarm sound. Playback runs in a bound AudioService: the activity hands it the
 * playlist, sends commands as service intents and redraws from its local broadcasts. The playlist
 * is either built from resource arrays or loaded, expanded and saved through a playlist manager
 * service that answers by broadcast. A bound cache service keeps download states, which a
 * background task reconciles with the files and with playback. Services and receivers are
 * connected in onStart and released in onStop.
 */
package com.lordezo.nabulsi;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the player bar buttons (onClick), as the list adapter's
 * item click listener (onTrackSelected) and as its context menu creator (onTrackContextMenu), so
 * user actions on the bar or on a row come back into this class. The nested receivers and the two
 * ServiceConnection fields update the same fields from service events.
 */
public class Audio438357 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {

    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Permission request codes
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;

    // Sound types passed to the SetRingtoneService
    private static final int RINGTONE_TYPE = 1;
    /**
     * Each request code above maps to one of these types: RINGTONE_REQUEST to RINGTONE_TYPE,
     * NOTIFICATION_REQUEST to NOTIFICATION_SOUND_TYPE and ALARM_REQUEST to ALARM_SOUND_TYPE, both
     * in requestStoragePermissionThenSet and in onRequestPermissionsResult. getSoundTypeName
     * accepts only these three values and throws IllegalArgumentException for any other.
     */
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;

    // Default folders and files
    private static final String AUDIO_PLAYLIST = "Audio438357/playlist_1";
    /**
     * AUDIO_PLAYLIST above is both the playlist name given to builders and the asset folder used
     * for track details when no playlist is loaded yet. This file name is sent with the LOAD,
     * EXPAND and SAVE actions, so all three read and write the same saved playlist.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio438357_playlist.json";
    /**
     * When the cache connection comes up, the cache service selects AUDIO_CACHE_FILENAME first,
     * and ACTIVITY_CACHE_FILENAME is then merged into it and deleted.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String ACTIVITY_CACHE_FILENAME = "Audio438357_cache.dat";
    /**
     * Age passed to loadPlaylist for normal loads and reloads; onCreate passes 0 instead while
     * track details were showing or pending, and the manager receives either value as
     * MAX_AGE_MILLISECS.
     */
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    // Track info dialog
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; calling
     * showDialog with DIALOG_GETTING_TRACK_INFO is what starts a track details query.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // The audio service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from the audio service, registered through the local
         * broadcast manager in onStart and removed in onStop. STATE_CHANGED redraws the bar for
         * the new state and starts a cache pass, POSITION_CHANGED moves the seek bar, and
         * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // When the service holds another playlist, its broadcasts describe that list and are
            // dropped here; otherwise this screen's bar would show another list's track and
            // position. The check is also false while audioService is null.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lordezo.nabulsi.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.lordezo.nabulsi.extra.STATE");
                intent.getIntExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState and NullPointerException when the STATE extra is absent, so the
                // sender must always include a valid state name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        // onStop clears seekBar, so a stop arriving before refreshPlaybackUi has
                        // run again looks the bar up here instead of skipping the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // After a stop the title is blanked unless it already shows the no_track
                        // text, so the placeholder set by refreshPlaybackUi survives. Example: a
                        // title of "Song A" becomes "", while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // While preparing, the service's now-playing text is shown at once and the
                        // position is reset to 0, so the bar does not keep the previous track's
                        // time.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi sets the seek range from the new duration and posts
                        // progressUpdater, which then moves the bar once a second while the
                        // service plays.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused state makes the current time blink; stopBlink in the other three
                        // states ends the blinking and leaves the time visible.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }

                // recyclerView is set in onCreate and never cleared, so it is used here without a
                // null check. The cache records what now plays.
                startCacheSync();
                // Rows are redrawn after every state change so the adapter can show the new
                // playback state on the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lordezo.nabulsi.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only when a seek bar is known; after onStop it stays null until
                // refreshPlaybackUi looks it up again. A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.lordezo.nabulsi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lordezo.nabulsi.extra.NOW_PLAYING_TEXT");

                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked when the service is stopped and the title does not already show
                // no_track. Example: a stopped service, title "Song A" and new text "Song B" give
                // ""; a playing service shows "Song B".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.lordezo.nabulsi.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.lordezo.nabulsi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                final String msg = intent.getStringExtra("com.lordezo.nabulsi.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // The cache service broadcast receiver
    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // The playlist manager broadcast receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles playlist manager replies. LOADED and EXPANDED install the manager's current
         * playlist, keep the service's current track through restorePlaylistBinding and redraw the
         * list; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING only stops the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String status;
            if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // samePlaylist is worked out against the old playlist before it is replaced below,
                // and a service with no playlist counts as holding the same one. warmStart records
                // whether the service was connected when the reply came.
                boolean samePlaylist = false;
                final boolean warmStart = (audioService != null);
                if (warmStart) {
                    final Playlist onService = audioService.getPlaylist();
                    samePlaylist = onService == null || onService.isSamePlaylist(playlist);
                }

                // Modes are resolved before playlist is replaced, and resolveShuffleMode and
                // resolveRepeatMode read the saved preferences first, so the user's saved choice
                // overrides whatever modes the loaded list carried.
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                // The manager hands the loaded list over through this static slot, not through the
                // intent; a null here means there is nothing to install and the current list and
                // screen stay unchanged.
                final Playlist currentPlaylist = Audio438357_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at the new list here. restorePlaylistBinding moves
                    // the new list's current index to the track the service is on and gives the
                    // service the new list, unless the service holds a different playlist.
                    restorePlaylistBinding(playlist);
                    refreshList();

                    // The indicators are redrawn from the resolved modes, which after the
                    // assignments above equal the new playlist's own modes.
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    // Save this playlist for use later
                    savePlaylist();

                    // A service that was connected before the reply and held this playlist gets
                    // the new instance again here, with retryCount reset to 0.
                    if (warmStart && samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After the swap the bar is redrawn, and a paused service restarts the
                    // blinking time, since the new list may be the one the service is paused on.
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist manager didn't have our requested playlist, so expand it
                expandPlaylist();

            } else if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals((action))) {
                // Same installation as for PLAYLIST_LOADED, except the list is not saved here: the
                // expand request already set SAVE_AFTER_EXPANDING.
                boolean samePlaylist = false;
                final boolean warmStart = (audioService != null);
                if (warmStart) {
                    final Playlist onService = audioService.getPlaylist();
                    samePlaylist = onService == null || onService.isSamePlaylist(playlist);
                }

                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                final Playlist currentPlaylist = Audio438357_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePlaylistBinding(playlist);
                    refreshList();

                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (warmStart && samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation is stopped whether or not a playlist came back, so a
                // finished expansion never leaves the refresh item expanded.
                stopRefreshAnimation();

            } else if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned into a PlaylistStatus by name, and an unknown name
                // makes valueOf throw. Only ERROR_EXPANDING has an effect; any other status leaves
                // the screen as it is.
                status = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS");
                if (status != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    // The SetRingtoneService receiver
    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do

            } else if ("com.lordezo.nabulsi.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Keys for the saved-instance Bundle. onSaveInstanceState writes each value under its key and
     * onCreate reads it back, so both must use the same constant; PENDING_ITEM is written only
     * when an item is pending.
     */
    private static final String PENDING_ITEM = "GettingTrackInfo";
    private static final String LAST_BAD_URL = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String TITLE_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Request code for Check Settings.WRITE_SETTINGS permission availability
    private static final int REQUEST_CAN_WRITE_SETTINGS = 50;
    /**
     * -1 in both means no ringtone request is waiting. Both are set together and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Background colour of the controls bar, set only when a toolbar swatch other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * Text last given to setTrackTitle. It is saved in the Bundle, and several checks compare it
     * with the no_track string to tell the placeholder from a real title.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared only in onDestroy; onStop and onServiceDisconnected
     * leave it set, so it can still refer to a service this activity is no longer bound to.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connect and cleared on disconnect or in onStop; serviceBinding below
     * records that a bind request was already made, so onStart does not bind twice.
     */
    private boolean serviceBound;

    /**
     * Non-null only while the cache connection is up; onStop nulls it, and the context menu
     * actions send intents to AudioCacheService instead while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Content view of the track details dialog, inflated in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset and texts of the track details dialog, filled by fillTrackInfo and carried
     * across recreation through the Bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is set before the progress dialog is shown and
     * cleared when the details arrive, the fetch fails or the dialog is cancelled; a saved
     * non-null value makes onCreate treat track details as showing.
     */
    AudioItem pendingItem;
    /**
     * Running details query; cancelling the progress dialog or destroying the activity cancels it
     * with interruption.
     */
    InfoLoaderTask infoTask;
    /**
     * A live stream whose URL equals this value gets empty details at once instead of a new query,
     * as decided by isNewBadUrl. It is saved and restored through the Bundle.
     */
    volatile String lastBadUrl;

    /**
     * Whether the track arrays can be expanded by the playlist manager. When true the list comes
     * through the manager, is saved in onStop and reloaded in onRestart; when false it is built
     * straight from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are present; onCreate
     * clears it, and onServiceConnected and refreshList clear it once acted on.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * This stays -1 until onCreate fills it from AppUtils.getAppLabelRes.
     */
    int appLabelRes = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept so startRefreshAnimation and stopRefreshAnimation can expand or
     * collapse its action view. It is null before the menu exists and when the menu drops the
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation made while refreshItem was null;
     * onCreateOptionsMenu replays it. It is saved in the Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track details dialog is meant to be on screen; its OK button and cancel clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * These views are looked up lazily and cached. onStop clears titleView and seekBar, and
     * playTrackAt clears titleView, so the next use finds them again by id.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Icon and text colours of the player bar. applyThemeColors replaces both on create and when a
     * toolbar swatch arrives; with no toolbar theme and a contrastingColor of -1, both keep this
     * initial value.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A swatchColor of -1 leaves the controls bar background alone. contrastingColor is passed on,
     * where -1 again means take the icon colour from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingColor);
    }

    /**
     * Set when onStart or playTrackAt asks to bind and cleared only in onStop, so it stays true
     * while the connection is up.
     */
    private boolean serviceBinding = false;
    /**
     * Set in cacheConnection.onServiceConnected, so it stays false until the connection arrives;
     * onStop unbinds the cache service only while it is true.
     */
    @SuppressWarnings("unused")
    private boolean cacheBound = false;

    // Service connection objects
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the main thread once bindService connects. It draws the bar, then reconciles
        // playlists: a service with no playlist or an empty one takes this one, a service holding
        // the same playlist lends its instance so both share one current index and order, and a
        // service on another playlist is left alone. Finally any auto-play request is carried out.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Drawn before the playlist check, from whatever list the service holds; a service on
            // another list gives the no_track state.
            refreshPlaybackUi();

            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {

                // If the audio service has no playlist,
                // make this playlist the activity's current.

                final Playlist onService = audioService.getPlaylist();
                if (onService == null || onService.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    // Auto-resume is switched off whenever this screen hands the service its
                    // playlist here, as it is in playTrackAt and in the pause, stop and rewind
                    // menu actions.
                    audioService.setAutoResume(false);

                } else {
                    // Restore the playlist from the audio service
                    if (playlist.isSamePlaylist(onService)) {
                        // Using the service's instance means a later shuffle, next or previous on
                        // this screen acts on the very list the service plays; the adapter is
                        // switched to the same instance.
                        playlist = onService;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(onService);
                        }
                    }
                }

                // A track index from the launching intent wins over autoPlayPending, and each
                // request is carried out once and then cleared. Example: an AutoPlayTrack of 2
                // plays the row at position 2 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }

            }
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connect the cache service is pointed at the shared cache file, the activity's own cache
     * file is merged into it and deleted, and a cache pass brings each track's state up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile(AUDIO_CACHE_FILENAME);
            cacheService.mergeAndDelete(ACTIVITY_CACHE_FILENAME);
            startCacheSync();
        }

        // cacheListener is dropped together with the connection.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Receivers are created and registered in onStart only while null, and unregistered and nulled
     * in onStop, so each is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one cache pass runs: startCacheSync cancels the previous task before starting a new
     * one, and onStop cancels the running one.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheListener cacheListener;

    /**
     * Enable the context menu entries for ringtone, notification sound, alarm sound and sharing;
     * onContextItemSelected checks the same flags again. shareOnBar pins the share item to the
     * toolbar instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOnBar = true;
    /**
     * Row to play on start, read from the launching intent's AutoPlayTrack extra; -1 means no
     * request.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the event name "audio_event" from a lower-cased prefix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to the label used in error toasts. Example: ALARM_SOUND_TYPE gives the
     * alarm_sound string. Any value other than the three types throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case NOTIFICATION_SOUND_TYPE:
                resId = R.string.notification_sound;
                break;
            case ALARM_SOUND_TYPE:
                resId = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    /**
     * statusText is stored even when the title view is missing, so the Bundle and the no_track
     * checks still see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * A contrastingColor of -1 takes the icon colour from the toolbar theme. Without a toolbar
     * theme, themeColor keeps its previous value. tintColor starts as themeColor and is replaced by
     * the theme's tint when a theme exists. Play, pause, prev, next and the time texts use
     * themeColor; the shuffle and repeat indicators use tintColor.
     */
    private void applyThemeColors(int contrastingColor) {
        if (contrastingColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = contrastingColor;
        }

        tintColor = themeColor;
        // The toolbar theme is looked up again for the inactive tint; without a theme, tintColor
        // equals themeColor, so the off shuffle and repeat indicators get the same colour as the
        // active ones.
        final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // Each control is found by id on every call rather than through the cached fields, so
        // colours reach the views even before those fields are set; missing views are skipped.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * Looks the view up once and caches it; with no such view in the layout the text is dropped.
     */
    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Compares playlists only: it is true while the service holds this playlist whether it plays,
     * pauses or has stopped, and false with no service or no playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings permission, so writing settings is treated
     * as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Does nothing until both the timer and the time view exist; otherwise it stops blinking and
     * forces the time visible, since the blinking could have stopped on a hidden phase.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkVisible = false;

    // Track-blinking stuff
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the current time's visibility. Example: with blinkVisible false the
        // first tick hides the time and sets the flag, and the next tick shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, so the dialog work that showTrackInfo and
     * onPrepareDialog post to it runs on the UI thread.
     */
    private final Handler handler = new Handler();


    /**
     * Moves the seek bar and time to the service's position and posts itself again after 1000 ms
     * while the service plays, so the chain ends once playback stops. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();

                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Starts the playlist manager's LOAD action for the saved playlist file. The reply comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
     * NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Ask the playlist manager to load the specified file

        final Intent loadIntent = new Intent("com.lordezo.nabulsi.Audio438357.PlaylistManager.action.LOAD", null,
                this, Audio438357_PlaylistManager.class);
        loadIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds an empty playlist naming the list, its expand mode, the current modes and this
     * activity as owner, and makes it the manager's current playlist before the EXPAND action
     * starts. The manager gets the four resource array ids and the file name with
     * SAVE_AFTER_EXPANDING set; the receiver stops the animation started here on PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Context context = getApplicationContext();
        final Intent expandIntent = new Intent("com.lordezo.nabulsi.Audio438357.PlaylistManager.action.EXPAND",
                null, context, Audio438357_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = AUDIO_PLAYLIST;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Specify the playlist before starting the playlist manager
        Audio438357_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set the intent parameters
        expandIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio438357_track_files);
        expandIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio438357_track_titles);
        expandIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio438357_track_descriptions);
        expandIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio438357_track_types);

        expandIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist in, then scrolls to
     * the saved position. Auto-play runs only once both the playlist and the service exist; until
     * then the requests wait for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio438357));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play fires only if the service is stopped, or is paused on another
                // playlist. A service in any other state is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                // autoPlayTrack is cleared even when the service was busy, so a launch request is
                // dropped rather than replayed later. Example: the service plays another playlist
                // and AutoPlayTrack is 3; nothing plays and autoPlayTrack becomes -1.
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadUrl; a null URL is never new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Builds the managed dialogs used through showDialog and removeDialog; onPrepareDialog runs
     * after this on every showDialog and fills the details dialog or starts the query.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so it is
                                // not saved as open and onPrepareDialog leaves the view alone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new Dialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running query, forgets the
                        // pending item and removes the dialog, so the next showDialog builds a
                        // fresh one and onPrepareDialog starts a new query.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }


        return dialog;
    }

    /**
     * Builds the player bar and list, restores saved state, then gets the playlist: with the
     * manager idle, an expandable list is loaded through it and a plain one is built at once from
     * the resource arrays; with the manager busy no new request is sent and its reply is left to
     * playlistReceiver. Services and receivers are connected later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438357_activity_title);

        // The controls bar is a ViewStub replaced here by the music_controls layout; View.NO_ID as
        // the inflated id keeps the inflated root's own id rather than assigning a new one.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached for updatePlayPauseButtons; prev, next, shuffle
        // and repeat are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler: a null here would throw at setHasFixedSize.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label resource is looked up once; it names the app in share texts when there is
        // nothing else to describe.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }

        // showingInfo differs from showingTrackInfo: it is also true when a details fetch was
        // still pending, and it only decides the load age below.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = showingInfo;

            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);

            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM);
            if (pendingItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is put back at once, before the service connects.
            statusText = savedInstanceState.getString(TITLE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

        }

        // Check if this has been started from the notification area
        Intent launchingIntent = getIntent();
        // A launch with an AutoPlayTrack extra asks for that row to be played once the playlist
        // and the service are ready; without it autoPlayTrack is -1.
        if (launchingIntent != null) {
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            launchingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading or expanding, for example after a rotation during an
        // expansion, no second request is sent from here.
        if (!Audio438357_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio438357_track_types,
                    R.array.Audio438357_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Age 0 is passed when track details were showing or pending, PLAYLIST_MAX_AGE
                // otherwise. Example: recreation with a pending item gives 0.
                final long maxAge = showingTrackInfo || showingInfo ? 0L : PLAYLIST_MAX_AGE;
                loadPlaylist(maxAge);
            } else {
                // A list that cannot be expanded is built here from the four resource arrays and
                // shown at once, with no manager round trip.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = AUDIO_PLAYLIST;
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio438357_track_files,
                        R.array.Audio438357_track_titles, R.array.Audio438357_track_descriptions,
                        R.array.Audio438357_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start with the manager busy, expandability is computed for the menu;
            // after recreation the restored flags already hold it.
            if (savedInstanceState == null) {
                // Ask for the refresh button to be enabled
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio438357_track_types, R.array.Audio438357_track_files);
            }

            // If an expansion has been requested, show the rotating menu item
            if (Audio438357_PlaylistManager.isExpanding(this)) {
                // The refresh item may not exist yet, in which case startRefreshAnimation only
                // records the request for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Use the music stream for volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the icon colour from the toolbar theme, before any swatch has arrived.
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Stores the first fully visible row in this activity's private preferences, together with the
     * playlist's state name and current index. A position of -1, as with an empty list or no row
     * fully visible, is stored as 0; commit writes synchronously.
     */
    private void saveListPosition() {
        // Save the current list position
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the row saved by saveListPosition from the same preferences, defaulting to 0, and
     * scrolls there; refreshList calls it after each adapter update.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The list position is saved on every pause, so a later refreshList returns to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Releases what onStart set up: an expandable playlist is saved unless the manager is busy,
     * the cache pass is cancelled, both services are unbound, the three receivers are
     * unregistered, and the cached title and seek views are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding; an expansion already saves
        // its result through SAVE_AFTER_EXPANDING.
        if (playlistExpandable) {
            if (!Audio438357_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Free resources
        if (serviceBound || serviceBinding) {
            // A bind still pending is released too; serviceBinding is cleared together with
            // serviceBound, so onStart binds again.
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        // cacheService is nulled together with the unbind, so the context menu actions send
        // intents to AudioCacheService until it reconnects.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Called when the activity is destroyed for recreation with retained state, such as on a
     * configuration change; the flag lasts until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The details dialog's scroll offset is saved only while
     * the dialog shows, otherwise onCreate restores 0; pendingItem is saved only when non-null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM, pendingItem);
        }

        outState.putString(LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        final View scrollView;
        if (showingTrackInfo && trackInfoView != null &&
                (scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(TITLE_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each only if not
     * already done, then draws the bar. audioService keeps its reference across onStop, so after a
     * restart the bar is drawn from it before the new connection arrives; on first start it is
     * null and the bar shows no track.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // follows asynchronously on the main thread.
            Intent startIntent = new Intent("com.lordezo.nabulsi.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.lordezo.nabulsi.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter's actions must match those tested in AudioServiceReceiver.onReceive; an
        // action left out here never reaches it.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lordezo.nabulsi.broadcast.STATE_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lordezo.nabulsi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lordezo.nabulsi.Audio438357.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * The details query is cancelled before the activity goes, and audioService and pendingItem
     * are cleared so nothing later refers to them.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Only an expandable list is refreshed on return: if the manager's last status is EXPANDED the
     * list is expanded again, if it is SAVED the saved file is loaded with the normal age, and any
     * other status sends no request.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            final PlaylistStatus status = Audio438357_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means none. The
     * ringtone entry and the ringtone type need a radio, while notification and alarm sounds do
     * not.
     */
    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, a track
     * that is not a live stream, and for RINGTONE_TYPE a cellular radio; the first failed check
     * shows a long toast and stops. Only then does SetRingtoneService get the item, the playlist
     * folder and the type. Example: an alarm sound on a device without a radio passes the radio
     * check.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RINGTONE_TYPE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Request an ACTION_MANAGE_WRITE_SETTINGS permission
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The pair is stored before the dialog so onActivityResult can resume after the system
        // settings screen returns. OK opens the write-settings screen for this app's package;
        // Cancel, any other button or dismissing the dialog clears both values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String permissionText = getString(R.string.write_settings_permission_request);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lordezo.nabulsi"));
                        startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(permissionText, listener, cancelListener);
    }

    /**
     * requestCode is RINGTONE_REQUEST, NOTIFICATION_REQUEST or
     * ALARM_REQUEST. The same value is used as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // Not yet granted: either a rationale dialog whose OK button makes the request, or a
        // direct request. Either way the answer arrives in onRequestPermissionsResult, which takes
        // the track from pendingTrackIndex and clears the pair.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Explain the need for a runtime storage permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                final String permissionText = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the requestCode argument at this
                                // point, since it was stored on entry.
                                ActivityCompat.requestPermissions(Audio438357.this,
                                        new String[]{permission}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(permissionText, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Already granted: the sound is set at once and the pair cleared. Example:
                // NOTIFICATION_REQUEST with track 4 makes track 4 the notification sound. Any
                // other request code sets nothing.
                case RINGTONE_REQUEST:
                    startSetRingtoneService(trackIndex, RINGTONE_TYPE);
                    break;

                case NOTIFICATION_REQUEST:
                    startSetRingtoneService(trackIndex, NOTIFICATION_SOUND_TYPE);
                    break;

                case ALARM_REQUEST:
                    startSetRingtoneService(trackIndex, ALARM_SOUND_TYPE);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the write-settings screen result is handled here. If writing is now allowed and a pair
     * is pending, the storage permission step follows with the same code and track; otherwise the
     * pair is dropped. The superclass receives every result, this one included.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Reset the pending values
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code names the sound type and pendingTrackIndex the track. An empty
     * grantResults, as for an interrupted request, or a denial sets nothing. The pair is cleared
     * after every result, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
    		final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, NOTIFICATION_SOUND_TYPE);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, ALARM_SOUND_TYPE);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending values
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the menu, then either pins share to the toolbar with its icon or removes it, and
     * keeps the refresh item only when needRefreshAction is set. A refresh animation requested
     * before the menu existed is started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOnBar) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(final String permissionText,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(permissionText)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * The pause button shows only when the service is playing and holds this playlist, otherwise
     * the play button shows. Example: with the service playing another playlist, playing is true
     * but the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in tintColor; SHUFFLE keeps the current
     * icon and tints it themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            final int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the repeat icon in tintColor; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the
     * repeat icon, both ending with themeColor from the last setColorFilter call; any other value
     * falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            final int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Draws the bar from the service when it holds this playlist: with a prepared track it sets
     * the range to the duration, the title if only the placeholder shows, both times, and starts
     * progressUpdater while playing; without one the bar returns to 0. Otherwise the bar is
     * disabled and reset to the no_track state. A layout without a seek bar draws nothing.
     */
    private void refreshPlaybackUi() {
        // Set up according to the current playing state
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view has been found yet or the
                    // title is missing or the placeholder, so a title set by a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each redraw. It seeks only for user drags and only
                // while the service still holds this playlist, but moves the time text for any
                // drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // fromUser filters out the setProgress calls made by progressUpdater and the
                    // broadcasts; without it every update would seek the service to its own
                    // position.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Seek the playing track if song playing in the list
                        if (fromUser == true && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // No track is playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redisplay the playlist adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise
     * startProgressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always drops a recorded request, so a later menu
     * build does not start it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through the static current-playlist slot, so it must be set
     * before the SAVE action starts; the reply PLAYLIST_SAVED has no effect here.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.lordezo.nabulsi.Audio438357.PlaylistManager.action.SAVE", null,
                this, Audio438357_PlaylistManager.class);
        saveIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST_FILENAME);

        Audio438357_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Keeps the current track of the service's playlist when a new playlist replaces it
    private void restorePlaylistBinding(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist onService = audioService.getPlaylist();
            if (onService != null) {
                Playlist.prepareComparison();
                // Both callers pass playlist itself, so this asks whether the service already
                // holds this very instance; if it does, only the state is copied. Another playlist
                // on the service makes the method return with the service unchanged.
                if (!onService.isSameInstance(playlist)) {
                    if (!onService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while it still points at the item the
                    // service is on; otherwise the service's current item is looked up in the new
                    // list, first as an item and then by URI. Example: the service is on index 3,
                    // whose item is at 5 in the new list, so 5 is used; no match leaves the new
                    // list's index unchanged.
                    int index = onService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(onService.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, and the service is given the
                // new list, also when it had none.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * False for a null or empty path or an unbound cache service; otherwise checks the file at the
     * path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedPath(path)).exists();
    }

    /**
     * getSavedShuffleMode returns SEQUENTIAL when nothing is saved and null only without
     * preferences, so the playlist and service fallbacks are reached only in that case. Example:
     * nothing saved gives SEQUENTIAL even when the playlist is shuffled.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as resolveShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Turning shuffle on reshuffles this playlist, and the service's list only when its order then
     * differs, so a shared instance is not shuffled twice: after onServiceConnected lent the
     * service's instance, the second shuffle is skipped. Turning it off only sets the mode. The
     * choice is saved as PLAYLIST_MODE, and a non-empty text is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String text) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist shufflePlaylist = null;
        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
            if (shufflePlaylist != null) {
                shufflePlaylist.shuffleMode = shuffleMode;


                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                        (playlist == null || shufflePlaylist.hasSameOrder(playlist) == false)) {
                    shufflePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service, this playlist and the indicator, then saves it as REPEAT_MODE
     * so resolveRepeatMode returns it on the next start.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String text) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lordezo.nabulsi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name no longer matches a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        return repeatMode;
    }

    /**
     * Handles the player bar buttons. Play gives this playlist to the service and plays its
     * current index, or 0 without a playlist; pause and stop go to the service whatever it holds.
     * Previous and next step the service only when it holds this playlist; otherwise they move
     * this list's cursor and redraw without playing. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (resolveRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Refresh saves the list position and expands the playlist again, share builds a text from the
     * playing track or the list's current item, and the mode items set shuffle or repeat. The
     * shuffle items leave handled false, so the superclass also sees them; the repeat items count
     * as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String listeningTo = "";

                // With a prepared service the text is listening_to with the now-playing title, and
                // a remote track's URI is appended after a space. Example: title "Song" and remote
                // URI U give the listening_to text for "Song", a space and U; a remote track
                // without a title gives U alone.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }

                        listeningTo += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the list's current item is described by
                    // buildNowPlayingText.
                    final AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = buildNowPlayingText(currentItem);
                }

                // An empty text falls back to listening_to with the app label.
                if (listeningTo.length() == 0) {
                    final String app = AppUtils.getAppLabel(this, appLabelRes);
                    listeningTo = getString(R.string.listening_to, app);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Checks the submenu entry matching the resolved shuffle and repeat modes each time the menu
     * is prepared; unknown repeat modes check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem item;
        SubMenu subMenu;

        shuffleMode = resolveShuffleMode();
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            int itemId = 0;
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (shuffleMode) {
                    case SHUFFLE:
                        itemId = R.id.shuffle_mode_on;
                        break;
                    default:
                        itemId = R.id.shuffle_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        repeatMode = resolveRepeatMode();
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int itemId = 0;
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as a row without a valid adapter position, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's cursor first; then, only when the adapter has an item at that position
     * and the service is known, hands the service this playlist and starts the PLAY action for the
     * position. Without a service only the cursor moves. When not bound, the service is bound
     * again with the play intent; otherwise the bar is redrawn at once.
     */
    private void playTrackAt(int position) {

        // Make this playlist current
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                playIntent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", position);
                startService(playIntent);

                // Clearing titleView makes the next title update look the view up again.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * Builds listening_to text as "title (artist, album, year)", leaving out empty parts, and the
     * brackets when all three are empty, then adds a remote track's URI after a space. An untitled
     * item uses its URI alone, and a null item gives listening_to of an empty string. Example:
     * title "T", artist "A", no album and year "Y" give "T (A, Y)".
     */
    private final String buildNowPlayingText(final AudioItem item) {
        String message = "";

        if (item != null && item.title != null &&
                item.title.length() > 0) {
            message = item.title;

            final String author = item.artist;
            final String album = item.album;
            final String year = item.year;
            boolean hasAuthor = false;
            boolean hasAlbum = false;
            boolean hasYear = false;

            if (author != null && author.length() > 0) {
                hasAuthor = true;
            }

            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }

            if (year != null && year.length() > 0) {
                hasYear = true;
            }

            if (hasAuthor || hasAlbum || hasYear) {
                message += " (";

                if (hasAuthor) {
                    message += author;

                    if (hasAlbum) {
                        message += ", " + album;
                    }

                    if (hasYear) {
                        message += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        message += album;

                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                }

                message += ")";
            }

            if (item.isRemote()) {
                if (message.length() > 0) {
                    message += " ";
                }

                final String url = item.uri;
                message += url;
            }
        } else if (item != null && item.uri != null &&
                item.uri.length() > 0) {
            message = item.uri;
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Adds one entry per enabled action; the group id names the action and the item id carries the
     * row position, which onContextItemSelected decodes. The details entry needs an item, and the
     * ringtone entry also needs a cellular radio. Nothing is added for an invalid position.
     */
    @Override
    public final void onTrackContextMenu(final ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Dispatches on the group id set in onTrackContextMenu and uses the item id as the row
     * position; item id -1 and unknown groups go to the superclass. Known groups return true even
     * when their enabling flag is off.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();

        switch (groupId) {
            // Set as ringtone
            case 1:
                if (ringtoneEnabled) {
                    // From API 23 the write-settings permission is asked for first when missing,
                    // and the storage permission step follows in onActivityResult. Example: group
                    // 1 on a device that can already write settings goes straight to the storage
                    // step with RINGTONE_REQUEST.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                    } else {
                        requestStoragePermissionThenSet(RINGTONE_REQUEST, itemId);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
                    } else {
                        requestStoragePermissionThenSet(NOTIFICATION_REQUEST, itemId);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmEnabled) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettingsPermission(ALARM_REQUEST, itemId);
                    } else {
                        requestStoragePermissionThenSet(ALARM_REQUEST, itemId);
                    }
                }
                break;

            // Share
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        // Shares the chosen row's description; a missing item or playlist only
                        // shows a toast and starts no share.
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                final String label = AppUtils.getAppLabel(this, appLabelRes);
                                message = getString(R.string.listening_to, label);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio438357.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio438357.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Track info
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the query.
                        pendingItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download a remote track and play it when saved
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Two ids from IdGenerator keep the play and load PendingIntents distinct,
                        // so neither replaces an existing pending intent for the same service.
                        final int nextId = IdGenerator.nextId();

                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        // The pending play intent carries the row, player type 0, the playlist id,
                        // the manager's action prefix, the title when present and a pending LOAD
                        // intent for the playlist file.
                        final Intent playIntent = new Intent("com.lordezo.nabulsi.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio438357_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lordezo.nabulsi.extra.TITLE", title);
                        }

                        // Set up the intent to reload the playlist from storage
                        final Intent loadIntent =
                                Audio438357_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILENAME);

                        final int loaderId = IdGenerator.nextId();
                        final PendingIntent loader = PendingIntent.getService(this, loaderId, loadIntent, 0);
                        playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_LOAD_INTENT", loader);

                        final PendingIntent play = PendingIntent.getService(this, nextId, playIntent, 0);
                        if (play != null) {
                            // With the cache service bound the download is requested directly with
                            // the play intent; otherwise a DOWNLOAD intent to AudioCacheService
                            // carries the URI, autoplay set and the same play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri, false, true, play);
                            } else {
                                // Start AudioCacheService to start downloading. When saved,
                                // have AudioService play the file
                                final Intent downloadIntent = new Intent(
                                        "com.lordezo.nabulsi.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT", play);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio438357.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Start caching a remote track
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    // Queues a download of a remote, non-live track unless it is already present;
                    // without a bound service the DOWNLOAD intent sets autoplay to false.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadIfAbsent(audioItem.uri);
                        } else {
                            // Start AudioCacheService to start downloading
                            final Intent downloadIntent = new Intent(
                                    "com.lordezo.nabulsi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Stop caching a track
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play track in list or in notification
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so another row's menu cannot pause or stop the playing track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    final Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewind
            case 18:
                // The current track is sought to 0 and its cache progress reset; any other row
                // only has its cache progress reset, which needs the cache service. The list is
                // redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean refresh = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setCacheProgress(playlist.getItemUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setCacheProgress(playlist.getItemUri(itemId), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete a cached track
            case 19:
                // Deletes the row's cached file directly, or through a DELETE intent when the
                // cache service is unbound.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                        } else {
                            // Start AudioCacheService to delete the cached file
                            final Intent deleteIntent = new Intent(
                                    "com.lordezo.nabulsi.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Null or empty messages are ignored; the single Toast is created with empty text once and
     * then given each message.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * TrackInfo.empty() is compared by identity. Example: title "T" with description "D" gives "T",
     * two line separators, then "D". Artist, album and year are blanked here, which hides those
     * rows in the dialog.
     */
    private void fillTrackInfo(final AudioItem item, final TrackInfo result) {
        final String newline = System.getProperty("line.separator");
        String msg;

        if (result != null && result != TrackInfo.empty()) {
            if (result.getSongTitle().length() > 0) {
                msg = item.title + newline + newline + result.getSongTitle();
            } else {
                msg = item.title;
            }
            trackInfoTitle = msg;

            // A status of 0 reads as offline and any other value as online. The five lines are
            // joined by line separators, with none after the bitrate line.
            msg = getString(result.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline;
            msg += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newline;
            msg += getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + newline;
            msg += getString(R.string.metadata_max_listeners,
                    result.maxListeners) + newline;
            msg += getString(R.string.metadata_bitrate,
                    result.bitrate);

            trackInfoShoutcast = msg;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending item and task at once, then posts the dialog work to handler so it runs
     * on the UI thread whichever thread calls: the progress dialog is removed, the texts filled,
     * the scroll reset to the top and the details dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo result) {
        pendingItem = null;
        infoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }

            });
        }
    }

    /**
     * Runs on every showDialog. For the details dialog it fills each section from the trackInfo
     * fields; for the progress dialog it starts the query that suits the pending item.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // A dialog no longer meant to show, or one whose view has not been inflated, is
                // left as it is.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView text;
                View heading;
                View line;

                // An empty title shows track_has_no_title. The artist, album, year, stream status
                // and description sections each show heading, divider and text only when their
                // text is non-empty, and hide all three otherwise.
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll offset is restored in a post so it applies after the dialog
                        // has laid out its text; only the description section restores it.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a metadata query unless their URL equals lastBadUrl, in
                    // which case empty details are shown at once. Asset tracks are read through an
                    // asset file descriptor, and all other tracks are queried by URI.
                    if (item.type.isLiveStream()) {
                        if (isNewBadUrl(item.uri)) {

                            // Do the metadata query and init the dialog
                            final AudioLoadTask loadTask = new AudioLoadTask(new Audio438357_StreamInfoListener(this, item));
                            infoTask = loadTask;
                            loadTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(new Audio438357_DetailsListener(this, item));
                            infoTask = assetTask;
                            try {
                                String fromUri = item.uri;
                                // Asset paths get the playlist folder as a prefix when it is
                                // non-empty: folder "a" and url "b.mp3" open "a/b.mp3". While the
                                // list loads again (after a rotation) the folder is the list's own.
                                final String folder = playlist != null ? playlist.folder : AUDIO_PLAYLIST;
                                if (folder != null && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(fromUri);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing or unreadable asset clears the task and the pending
                                // item, and posts Audio438357_NoDetailsRunnable to the handler
                                // instead of running a task.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio438357_NoDetailsRunnable(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio438357_DetailsListener(this, item));
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is closed with a failure toast.
                    if (handler != null) {
                        handler.post(new Audio438357_InfoFailedRunnable(this));
                    }
                }
                break;
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438357_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio438357.parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    /** Runs a cache pass over the list; a pass still running is cancelled. */
    private void startCacheSync() {
        // Nothing runs until the cache service is connected. cacheConnection starts a pass on
        // connect, and each STATE_CHANGED for this playlist starts another, cancelling the one
        // before.
        if (cacheService == null) return;
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask(this);
        cacheSyncTask.execute();
    }

    /**
     * Runs one reconciliation pass in the background and reports whether any cache entry changed;
     * it holds the activity and reads its playlist and services directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio438357 activity;

        CacheSyncTask(Audio438357 activity) {
            this.activity = activity;
        }

        /**
         * With the audio service known, each track with a loaded cache entry has its downloaded
         * flag checked against the file, a queued remote non-live track is downloaded when
         * downloads are allowed, and a PLAYING or STREAMING state on a track that is not current
         * becomes STOPPED. The current track then gets STREAMING, PLAYING or PAUSED from the
         * service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheAllowed();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another list, playing is false and current is
                    // AudioItem.empty(), so every track left in PLAYING or STREAMING is set to
                    // STOPPED.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled; changed then reports only
                    // the updates made so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(current);
                            if (activity.cacheService.isCacheLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A cached entry whose file is gone, or whose storage is not
                                // allowed, is marked not downloaded. An entry in DOWNLOADED state
                                // that is not marked cached is confirmed when the file exists and
                                // reset to NONE when it does not; both count as a change.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCacheDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCacheDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadIfAbsent(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    activity.cacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Example: the current track while the service is paused becomes
                            // PAUSED, and while it plays from a stream, STREAMING. A service
                            // neither playing nor paused leaves the state alone and does not set
                            // changed.
                            if (playing && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setCacheState(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run: a cached entry whose file
                    // exists, or an uncached entry not in DOWNLOADED state, is skipped, and every
                    // other loaded entry is updated and counts as a change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.isCacheLoaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCacheDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCacheDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
