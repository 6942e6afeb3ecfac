/*
 * Shows one playlist of audio tracks in a RecyclerView with a play, pause and seek bar. Playback
 * runs through a bound AudioService, and per-track download state runs through a bound
 * AudioCacheService. The list is either built straight from resource arrays or loaded, expanded
 * and saved as JSON by Audio438360_PlaylistManager, whose results come back as local broadcasts.
 * onStart binds both services and registers the receivers; the connection callbacks hand the
 * playlist over and start any requested track; onStop saves, unbinds and unregisters. The playlist
 * field, the pending ringtone pair and the track-info fields are shared by these callbacks, and
 * the last two survive rotation through saved state.
 */
package com.lordezo.nabulsi;

import android.Manifest;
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
import android.media.RingtoneManager;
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

import com.lordezo.nabulsi.AudioService.PlaybackState;
import com.lordezo.nabulsi.Playlist.RepeatMode;
import com.lordezo.nabulsi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control-bar clicks as well as row taps and row context menus from
 * AudioListAdapter. refreshPlaylistView passes this activity three times to the adapter's
 * constructor, so row taps arrive in onTrackSelected and row menus are built in
 * onTrackContextMenu.
 */
public class Audio438360 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group ids. onTrackContextMenu adds items only in the INFO, RINGTONE,
     * NOTIFICATION, ALARM and SHARE groups, each with the row position as its item id.
     * onContextItemSelected dispatches on the group and also handles the download, playback, reset
     * and delete groups.
     */
    private final static int CMENUGROUP_RINGTONE = 1;
    private final static int CMENUGROUP_NOTIFICATION = 2;
    private final static int CMENUGROUP_ALARM = 3;
    private final static int CMENUGROUP_SHARE = 4;
    private final static int CMENUGROUP_INFO = 6;
    private final static int CMENUGROUP_DOWNLOADPLAY = 11;
    private final static int CMENUGROUP_DOWNLOAD = 12;
    private final static int CMENUGROUP_DOWNLOADCANCEL = 13;
    private final static int CMENUGROUP_PLAY = 14;
    private final static int CMENUGROUP_PLAYNOW = 15;
    private final static int CMENUGROUP_PAUSE = 16;
    private final static int CMENUGROUP_STOP = 17;
    private final static int CMENUGROUP_RESET = 18;
    private final static int CMENUGROUP_DELETECACHEDFILE = 19;

    /**
     * Ids for the managed dialogs of showDialog. Showing DIALOG_WAIT_FOR_TRACK_INFO is what starts
     * a metadata fetch, because onPrepareDialog launches a task each time that dialog is shown.
     * The result later replaces it with DIALOG_TRACK_INFO through showTrackInfo.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * The RC_SET_* values serve both as runtime-permission request codes and as the sound-type
     * selector in checkStoragePermissionThenSet and onRequestPermissionsResult.
     * RC_ACTION_MANAGE_WRITE_SETTINGS is the activity-result code for the system write-settings
     * screen; onActivityResult acts only on it and passes every other code to the superclass.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;
    private static final int RC_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. GETTING_TRACK_INFO
     * holds the parcelable item whose info was being fetched and is stored only when there is one.
     * TRACK_INFO_SCROLLY is stored only while the info dialog is showing and reads back as 0
     * otherwise.
     */
    private static final String LAST_BAD_7HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The swatch colour last applied to the control-bar background in onToolbarSwatchReady; a
     * swatch of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across rotation and compared with the no_track string to tell a real title from the
     * placeholder, for example when a Stopped state blanks the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and cleared in onDestroy. The playback paths check it for
     * null, since clicks and broadcasts can arrive before the binding has completed.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Non-null only between cacheConnection connecting and onStop. While it is null, the download
     * and delete menu actions send intents to AudioCacheService instead of calling it, and
     * startCacheSync does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The cache pass in progress. startCacheSync cancels and replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The content view of the track-info dialog, created in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog: showTrackInfo fills them, onPrepareDialog renders them,
     * and the saved-state keys carry them through rotation. A null or empty string hides that
     * section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info the wait dialog is fetching; non-null means a fetch is under way. It is
     * saved as a parcelable. When one is restored, onCreate loads an expandable playlist with a
     * max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The task behind the current fetch, kept so the wait dialog's cancel listener and onDestroy
     * can cancel it. showTrackInfo clears it when a result arrives.
     */
    InfoLoaderTask trackInfoTask;
    /**
     * The uri that isDifferentFromLastUrl rejects. For a live stream with this uri,
     * onPrepareDialog shows an empty result instead of fetching. It is kept across rotation under
     * LAST_BAD_7HTML.
     */
    volatile String lastBadUrl;
    /**
     * True when the resource arrays describe an expandable playlist. It selects the load, expand
     * and save path in onCreate, onRestart and onStop instead of building the list directly from
     * the arrays.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu item whose action view is expanded to show refresh progress. It is null before
     * onCreateOptionsMenu runs and when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshItem is called before the menu exists, so onCreateOptionsMenu can show
     * the progress once the item is found. hideRefreshItem clears it, and it is saved across
     * rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel
     * listeners clear it. onPrepareDialog fills the dialog only while it is set. When it is
     * restored as true, onCreate loads an expandable playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It is replaced by the service's instance when both describe
     * the same playlist, so index and state changes made by either side are seen by the other. It
     * is also replaced by the manager's list after each load or expansion.
     */
    private Playlist playlist;
    private AudioCacheListener cacheListener;
    /**
     * Views looked up lazily on first use. onStop sets titleView and seekBar to null, and
     * playTrackAt nulls titleView so that updatePlayerUi reloads the title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label used in share texts; -1 until onCreate resolves it.
     */
    int appLabelRes = -1;
    /**
     * pendingRequestCode and pendingTrackIndex are always set and cleared together. -1 in either
     * means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which replaces its text on each call.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar. Both start at the same value and are replaced by
     * applyToolbarColors. The shuffle and repeat indicators use inactiveColor when off and
     * activeColor when on.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart binds only if neither flag is set, and onStop unbinds if either
     * is, so a binding still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context-menu items and their handlers. All four start true and are not changed
     * anywhere in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, the share action always shows in the toolbar; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted to it run on the main thread's
     * looper. showTrackInfo and the fetch-failure paths post through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the AutoPlayTrack extra, or -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistView runs with both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrackAt completes. It takes the service from the
        // binder and refreshes the controls. It then settles which playlist instance both sides
        // use, and only after that starts an autoplay track, so playTrackAt already sees the
        // shared list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startTimeBlink();
            }
            // If the service already holds the same playlist, the activity switches to the
            // service's instance and gives it to the adapter, so both sides share one current
            // index and state. If the service holds no list or an empty one, it receives the
            // activity's list. A service holding some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // A specific requested track takes priority over the generic autoplay. Either
                // request is consumed here, so refreshPlaylistView does not start it a second
                // time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed after the playlist swap so they match the stored modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the cache service from the binder, selects audio_cache.dat, calls mergeAndDelete
        // with Audio438360_cache.dat, then runs a cache pass. startCacheSync returns early while
        // audioCacheService is null, so this is the first point where a pass can run.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio438360_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache listener is dropped with the connection.
            cacheListener = null;
        }
    };

    /**
     * Toggles the current-time view on each tick while playback is paused. startTimeBlink starts
     * it for the Paused state; stopTimeBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // The flag is read before it flips, so starting with blinkVisible false hides the
                // time on the first tick and shows it on the next.
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Moves the seek bar and time text to the service's position, then reposts itself after 1000
     * ms while the service is playing. The chain ends on the first tick where the service is not
     * playing or seekBar is null, which onStop ensures. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in brackets
     * joined by ", " with absent parts left out, then the uri for remote items. For title "Song",
     * no album, artist "Band" and year "1999" it gives "Song (Band, 1999)". With no title, the uri
     * alone is used. A null item gives an empty status inside the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String status = "";
        String additionalInfo;
        String delim = ", ";
        if (item != null) {
            String currentTitle = item.title;
            if (currentTitle != null && currentTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    additionalInfo = currentTitle + " (";
                    if (hasAlbum) {
                        additionalInfo = additionalInfo + trackAlbum;
                        if (hasArtist) {
                            additionalInfo = additionalInfo + delim + trackArtist;
                        }
                        if (hasYear) {
                            additionalInfo = additionalInfo + delim + trackYear;
                        }
                    } else if (hasArtist) {
                        additionalInfo = additionalInfo + trackArtist;
                        if (hasYear) {
                            additionalInfo = additionalInfo + delim + trackYear;
                        }
                    } else if (hasYear) {
                        additionalInfo = additionalInfo + trackYear;
                    }

                    currentTitle = additionalInfo + ")";
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // the address of the stream or file.
                if (item.isRemote()) {
                    if (currentTitle.length() > 0) {
                        currentTitle = currentTitle + " ";
                    }
                    currentTitle = currentTitle + item.uri;
                }
                status = currentTitle;
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    status = item.uri;
                }
            }
        }
        additionalInfo = getString(R.string.listening_to, status);
        return additionalInfo;
    }

    /**
     * requestCode is one of the RC_SET_* codes and doubles as the permission request code, so
     * onRequestPermissionsResult can tell the sound type from the code alone. Both values are
     * stored first because the answer arrives asynchronously.
     */
    private void checkStoragePermissionThenSet(int requestCode, int selectedItem) {
        // The pair is recorded before any prompt, because both the rationale dialog and the
        // permission answer come back later and need the track index. Without a grant, the sound
        // is actually set in onRequestPermissionsResult, not here.
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog runs first, and only
            // its positive button makes the request. The negative button and cancelling both drop
            // the pending pair, so a later answer cannot reuse it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read here, not requestCode, because the
                                // listener runs later; it still holds the same code set above.
                                ActivityCompat.requestPermissions(Audio438360.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, buttonListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }
        // The permission is already held, so the sound is set right away and the pending pair is
        // cleared; no callback will arrive for this request.
        switch (requestCode) {
            case RC_SET_RINGTONE:
                setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case RC_SET_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RC_SET_ALARM_SOUND:
                setAsRingtoneOrSound(selectedItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read Audio438360_playlist.json, passing expirationTime
     * as the maximum age. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast. In the second case, PlaylistManagerReceiver expands the playlist from the
     * resource arrays.
     */
    private void loadPlaylist(long expirationTime) {
        Intent loadIntent = new Intent("com.lordezo.nabulsi.Audio438360.PlaylistManager.action.LOAD", null, this, Audio438360_PlaylistManager.class);
        loadIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", "Audio438360_playlist.json");
        loadIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(loadIntent);
    }

    /**
     * Publishes a fetched result. The task and pending item are cleared first, so a rotation after
     * this point no longer saves a fetch as in progress. The dialog work is posted to uiHandler so
     * it runs on the main thread, whichever thread delivers the result.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    String info = "";

                    // TrackInfo.empty() is compared by reference, so only that exact instance counts
                    // as "no metadata".
                    if (result != null && result != TrackInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");

                        // When there is song text, the title becomes the item title, a blank line
                        // and the song: "Radio" and "Tune" give "Radio", two line separators, then
                        // "Tune". Otherwise the item title alone is used.
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? audioItem.title + lineEnding + lineEnding + result.getSongTitle() : audioItem.title);

                        // A non-zero status picks the online string and zero picks the offline
                        // one. The status, listener and bitrate lines are joined with the platform
                        // line separator into the text shown under the shoutcast heading.
                        int titleId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        String statusLine = getString(titleId);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        info = statusLine + lineEnding + currentListeners + lineEnding + peakListeners + lineEnding + maxListeners + lineEnding + bitRate;
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections for this result. The scroll offset restarts at the top before the
                    // info dialog is shown.
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE tints the indicator with activeColor, keeping whatever drawable it already has.
     * SEQUENTIAL and any other value reset the shuffle drawable and tint it with inactiveColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list, then to the service's list, and stores it under
     * PLAYLIST_MODE, where loadShuffleMode reads it back. The service's list is shuffled again
     * only when the activity has no list or hasSameOrder returns false for the two lists. A toast
     * appears only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS to the plain repeat drawable,
     * both tinted with activeColor. OFF and any other value use the plain drawable tinted with
     * inactiveColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity's list, then stores it under REPEAT_MODE,
     * where loadRepeatMode reads it back. onClick passes a toast message; the options menu passes
     * null, so no toast appears.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share buttonListener, which must tell them apart by the button id it receives.
     * Dismissal by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener buttonListener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, buttonListener);
        alertBuilder.setNegativeButton(android.R.string.cancel, buttonListener);
        alertBuilder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Shows exactly one of play and pause. A true argument counts only while the service holds
     * this playlist, so the play button stays visible here while another list is playing.
     */
    private void updatePlayControls(boolean playing) {

        if (playing && isPlayingThisPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or for the uri last recorded in lastBadUrl, so that uri is not
     * fetched again.
     */
    private boolean isDifferentFromLastUrl(String uri) {
        return (uri != null && !uri.equals(lastBadUrl));
    }

    /**
     * Stores the pending pair, then, once the user confirms, opens the system screen that grants
     * this package write-settings access. The answer arrives in onActivityResult under
     * RC_ACTION_MANAGE_WRITE_SETTINGS, which either continues to the storage check with the stored
     * pair or clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedItem) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = selectedItem;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lordezo.nabulsi"));
                        startActivityForResult(intent, RC_ACTION_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, buttonListener, cancelListener);
    }

    // Brings the service's playlist position in line with the freshly loaded playlist before handing it over.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing without a service or a loaded list. When the service holds a list, the
        // loaded list adopts the service's position: it takes the service's index or finds the
        // playing item, and it takes over the service's playback state.
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();
                // If the service's list is a different instance from the activity's but describes
                // the same playlist, its position is carried over. A service holding an unrelated
                // list returns here and keeps that list.
                if (!audioServicePlaylist.isSameInstance(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The saved index is trusted only if it still points at the item the service
                    // is playing. Otherwise the item is looked up in the loaded list, first as an
                    // item and then by uri. For example, if the playing track moved from index 3
                    // to 5 in the reloaded list, indexOf returns 5. An index that stays -1 or is
                    // out of range leaves the loaded list's index unchanged.
                    int savedPosition = audioServicePlaylist.getCurrentIndex();
                    if (savedPosition == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(savedPosition), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            savedPosition = loadedPlaylist.indexOf(currentTrackItem);
                            if (savedPosition == -1) {
                                savedPosition = loadedPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            savedPosition = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(savedPosition)) {
                        loadedPlaylist.setCurrentIndex(savedPosition);
                    }
                }
                loadedPlaylist.state = audioService.getState();
            }
            // The service receives the loaded list also when it held no list before, and its
            // retryCount restarts at 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null and empty messages.
     */
    private void showToast(CharSequence message) {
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
     * contrastingColor -1 means "derive from the toolbar theme". If the theme attribute is missing,
     * activeColor keeps its previous value.
     */
    private void applyToolbarColors(int contrastingColor) {
        if (contrastingColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                contrastingColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = contrastingColor;
            }
        } else {
            activeColor = contrastingColor;
        }
        // inactiveColor starts equal to activeColor. When the toolbar theme resolves, it is
        // replaced by the theme's inactive shade derived from activeColor.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // The controls and time texts take activeColor. Shuffle and repeat start with
        // inactiveColor here, and updateShuffleIcon or updateRepeatIcon retints them when a mode
        // is on.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony for ringtones; each failure shows its own long toast. On success,
     * SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName throws for any type other than the three RingtoneManager types, which
        // are the only ones callers pass.
        String typeName = getSoundTypeName(ringtoneType);
        String message = getString(R.string.unable_to_set_no_external_storage, typeName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Marks the position as current, hands the list to the service and starts it with the play
     * action and the track index. Starting the service before binding keeps it running after
     * onStop unbinds. titleView is cleared so updatePlayerUi looks the title up again and shows
     * the new now-playing text. Nothing plays when the adapter or its item is missing.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // If no binding exists yet, one is made with the same intent, and onServiceConnected
            // refreshes the UI when it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int messageId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    /**
     * statusText is set even when the view is missing, so the saved state and the no_track
     * comparisons always see the last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes a playlist built with no tracks, carrying the current name and modes, as the
     * manager's current list. It then asks the manager to fill it from the four resource arrays
     * and save it to the JSON file. Refresh progress shows until a PLAYLIST_EXPANDED broadcast, or
     * an ERROR with ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lordezo.nabulsi.Audio438360.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio438360_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio438360/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio438360_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438360_track_files);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438360_track_titles);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438360_track_descriptions);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438360_track_types);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", "Audio438360_playlist.json");
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call; later calls only swap its playlist. It then restores
     * the saved scroll row. A pending autoplay starts only when the service is stopped, or paused
     * on another list, so a playing service is not interrupted. autoPlayTrack is consumed whether
     * or not it played.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio438360));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null || audioService == null) {
            return;
        }

        boolean playingThisPlaylist;
        if (autoPlayTrack >= 0) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, whose name is not tied to this
     * class. The list position uses getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lordezo.nabulsi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns null only if getPrefs does; otherwise a missing key reads as OFF. The
     * playlist and service fallbacks therefore apply only in that null case.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode retval = loadRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = RepeatMode.OFF;
            }
        }
        return retval;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode retval = loadShuffleMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * A stored name that matches no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode retval = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            retval = RepeatMode.valueOf(repeatMode);
        }
        return retval;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored name that is not a ShuffleMode
     * constant makes valueOf throw.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode retval = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            String shuffleMode = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            retval = ShuffleMode.valueOf(shuffleMode);
        }
        return retval;
    }

    /**
     * Scrolls to the row that saveListPosition saved under listIndex, or to row 0 when none was
     * saved. getPreferences uses a file private to this activity class.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);

        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager returns -1 because no row is
     * fully visible. The playlist's state name and current index are also written, under
     * playerState and currentTrack.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (index == -1) {
            index = 0;
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a list that isSamePlaylist matches with ours, whether that list
     * is playing, paused or stopped. The controls, the seek bar and the service broadcasts are
     * reset or ignored when it is false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23), write-settings access is not a runtime grant, so it counts as
     * available.
     */
    private boolean canWriteSettings() {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * A missing telephony service counts as present; only PHONE_TYPE_NONE reports no telephony.
     * That result removes the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. If the menu does not
     * exist yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. The seek bar is looked up again on each call
     * because onStop clears it. With no service, or one holding another list, everything resets to
     * the no-track state and the rows are redrawn. Otherwise, once the service is prepared, the
     * bar's maximum is set to getDuration, the times are formatted and, while playing, the updater
     * starts.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when it is unknown or still the no_track placeholder,
                // so a title set by a NOW_PLAYING_TEXT_CHANGED broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                currentPosition = audioService.getDuration();
                if (currentPosition != -1) {
                    setTotalTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while the service holds this list. The setProgress
            // calls from the updater and the broadcasts arrive with fromUser false, so they do not
            // feed back into seekTo.
            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            };

            seekBar.setOnSeekBarChangeListener(seekBarListener);
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the manager through its static current-playlist slot before
     * sending the intent, because the save intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lordezo.nabulsi.Audio438360.PlaylistManager.action.SAVE", null, this, Audio438360_PlaylistManager.class);
        saveIntent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", "Audio438360_playlist.json");
        Audio438360_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Acts only once currentTimeView is known. Stopping leaves the time visible even if the last
     * tick had hidden it.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other tapped row is played.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item uses the row position as its item id, which onContextItemSelected reads back. The
     * info entry needs a non-null item, the ringtone entry also needs telephony, and an invalid
     * position adds no entries.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            boolean hasTelephony;

            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(CMENUGROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            hasTelephony = hasTelephony();
            if (ringtoneEnabled && hasTelephony) {
                menu.add(CMENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CMENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CMENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CMENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438360_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the result of the write-settings screen is handled here. If access was granted and a
     * request is pending, the flow continues to the storage-permission step with the stored code
     * and index; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        switch (requestCode) {
            case RC_ACTION_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the play action with the list's current index, or 0 when there is no
     * list; pause and stop send their own actions. Prev and next go to the service while it holds
     * this list; otherwise they only move the list's current index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        String action;
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The play button hands this list to the service first, so pressing it while
                // another list plays switches playback to this one.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                int trackToPlay = 0;
                if (playlist != null) {
                    trackToPlay = playlist.getCurrentIndex();
                }
                intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", trackToPlay);
                intent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                action = audioService.getPauseAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                action = audioService.getStopAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist == null) {
                Toast.makeText(Audio438360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            } else if (playlist == null) {
                Toast.makeText(Audio438360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the row position set in onTrackContextMenu; -1 and unknown groups go to
     * the superclass. The info group only shows the wait dialog, whose prepare step then starts
     * the fetch for pendingTrackItem.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();

        if (group == CMENUGROUP_INFO) {
            if (playlist != null) {
                AudioItem itemForContextInfo = playlist.getItem(position);
                if (itemForContextInfo != null) {
                    pendingTrackItem = itemForContextInfo;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent;
        switch (group) {
            // Each sound type first needs write-settings access, then the storage permission.
            // Either missing grant leads to a prompt, and the stored pending pair resumes the
            // chain afterwards.
            case CMENUGROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(RC_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(RC_SET_RINGTONE, position);
                    }
                }
                break;
            case CMENUGROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(RC_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CMENUGROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSet(RC_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(RC_SET_ALARM_SOUND, position);
                    }
                }
                break;
            case CMENUGROUP_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist == null) {
                        Toast.makeText(Audio438360.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildListeningText(audioItem);
                            // Falls back to the app label when the built text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio438360.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CMENUGROUP_DOWNLOADPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two PendingIntents are built with fresh request codes from IdGenerator,
                        // so neither matches an earlier one. The play intent carries the index,
                        // playlist id, manager prefix and title, and nested in it is a load intent
                        // for the playlist file. The play intent goes with the download, either by
                        // a direct call on the bound cache service or inside a DOWNLOAD intent
                        // with AUTOPLAY set.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.lordezo.nabulsi.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", position);
                        intent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_MANAGER_PREFIX", Audio438360_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lordezo.nabulsi.extra.TITLE", title);
                        }
                        Intent loadListIntent = Audio438360_PlaylistManager.createLoadIntent(this, "Audio438360_playlist.json");
                        intent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadListIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.lordezo.nabulsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(Audio438360.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CMENUGROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY false; otherwise downloadIfAbsent is called on the service.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.lordezo.nabulsi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.downloadIfAbsent(audioItem.uri);
                        }
                    }
                }
                break;
            case CMENUGROUP_DOWNLOADCANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CMENUGROUP_PLAY:
            case CMENUGROUP_PLAYNOW:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CMENUGROUP_PAUSE:
                // Pause and stop act only when the service holds this list and the row is its
                // current track, so choosing them from another row's menu does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CMENUGROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CMENUGROUP_RESET:
                // For the current track of this list, the player seeks to 0 and the cached
                // progress is zeroed. For any other row only the cached progress is zeroed, which
                // requires the cache service. The rows are redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setCacheProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setCacheProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                        if (recyclerViewAdapter != null) {
                            recyclerViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the row, either directly on the bound cache service or
            // through a DELETE intent.
            case CMENUGROUP_DELETECACHEDFILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.lordezo.nabulsi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Returns true for every handled group, including cases where a guard stopped the action.
        return true;
    }

    /**
     * Builds the screen, restores the track-info state and decides where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio438360_activity_title);
        // The controls layout is inflated into the stub. setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The label resource is resolved only once; any value other than -1 means it is already
        // set.
        if (appLabelRes == -1) {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }
        boolean currentlyGettingTrackInfo = false;
        // Restores the dialog and title state saved by onSaveInstanceState; a restored
        // pendingTrackItem means a fetch was under way.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_7HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            currentlyGettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A caller can request a starting track with the AutoPlayTrack extra; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file with a max
        // age of 86400000, or 0 while track info is shown or being fetched, and it appears when
        // the load broadcast arrives. Any other list is built from the resource arrays and shown
        // at once. While the manager is busy, the activity waits for its broadcast.
        if (!Audio438360_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio438360_track_types, R.array.Audio438360_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean expandAlways = (showingTrackInfo || currentlyGettingTrackInfo);
                long expandTime = 86400000L;
                if (expandAlways) {
                    expandTime = 0L;
                }
                loadPlaylist(expandTime);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio438360/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio438360_track_files, R.array.Audio438360_track_titles, R.array.Audio438360_track_descriptions, R.array.Audio438360_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a manager run, expandability is computed here; after a
            // rotation it was already restored from the bundle. Refresh progress shows while the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio438360_track_types, R.array.Audio438360_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio438360_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a contrasting
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once. The info dialog keeps its content view in trackInfoView so
     * onPrepareDialog can fill it on every show; closing it with OK or by cancelling clears
     * showingTrackInfo. The wait dialog's cancel listener stops the fetch task and removes the
     * dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        DialogInterface.OnClickListener buttonListener;
        DialogInterface.OnCancelListener cancelListener;

        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, buttonListener)
                    .setOnCancelListener(cancelListener)
                    .create();
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a progress request that
     * arrived before the menu existed is replayed here. Otherwise the item is removed and
     * refreshMenuItem is cleared, so later showRefreshItem calls only record a pending request.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * After the superclass's delayed-load step, reloads the content ad into the same layout that
     * onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any running fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items reported false here, including both shuffle items, also reach
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                selectionHandled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before expanding, so the rebuilt list can restore it in
                // refreshPlaylistView.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                selectionHandled = true;
                break;
            // The repeat items need a playlist; without one they are passed on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                } else {
                    selectionHandled = false;
                }
                break;
            case R.id.share:
                // With a prepared service, the text is its now-playing title, unless that is the
                // no_track placeholder, plus the uri of a remote item. Otherwise
                // buildListeningText describes the list's current item. An empty result falls back
                // to the app label.
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildListeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppLabel(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                selectionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                selectionHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                selectionHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                selectionHandled = true;
                break;
            default:
                selectionHandled = false;
                break;
        }
        return selectionHandled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll row is saved on every pause, so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, it fills the title, artist,
     * album, year, shoutcast and description sections from the trackInfo fields, hiding the
     * heading, rule and text of each empty section. For the wait dialog, it starts the fetch that
     * fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    String title;
                    TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (t != null) {
                        title = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title string.
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        t.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    t = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoArtist);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    t = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoAlbum);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoShoutcast);
                            t.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    t = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (t != null) {
                            t.setText(trackInfoDescription);
                            t.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable because the description
                            // text gets its height only after layout; scrolling right away could
                            // not reach the saved offset.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (t != null) {
                            t.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_FOR_TRACK_INFO:
                // The pending item is copied into a final local, so the listeners and the error
                // runnable keep it after showTrackInfo clears the field.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams are fetched with AudioLoadTask unless the uri equals
                    // lastBadUrl; in that case an empty result is shown at once.
                    if (trackItem.type.isLiveStream()) {
                        if (isDifferentFromLastUrl(trackItem.uri)) {
                            AudioLoadTask streamTask = new AudioLoadTask(new Audio438360_StreamInfoListener(this, trackItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, TrackInfo.empty());
                        return;
                    }
                    // Asset tracks are opened from the app's assets. The path joins the playlist
                    // folder and the item uri: folder "Audio438360/playlist_2" and uri "one.mp3"
                    // give "Audio438360/playlist_2/one.mp3". An empty folder leaves the uri alone.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(new Audio438360_DetailsListener(this, trackItem));
                        trackInfoTask = assetTask;
                        try {
                            String trackUri = trackItem.uri;
                            // While the list loads again (after a rotation) the folder is the list's own.
                            String folder = playlist != null ? playlist.folder : "Audio438360/playlist_2";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + trackUri : trackUri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is cleared and a
                            // runnable is posted to report that no details exist.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio438360_NoDetailsRunnable(this, trackItem));
                            }
                            return;
                        }
                    }
                    // Any other item is treated as a remote file, and its uri is fetched.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio438360_DetailsListener(this, trackItem));
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // No pending item, for example after a restore without one, so the wait dialog is
                // dismissed with a failure toast.
                if (uiHandler != null) {
                    uiHandler.post(new Audio438360_InfoFailedRunnable(this));
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu items that match the current shuffle and repeat
     * modes; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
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
     * For the three sound codes, a grant in grantResults[0] sets the sound for pendingTrackIndex;
     * an empty result array, as when the request is interrupted, counts as a denial. The pending
     * pair is cleared after every answer, even for codes the superclass handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from being stopped, an expandable list is refreshed according
     * to the manager's stored status: EXPANDED expands it again, and SAVED reloads the file with a
     * max age of 86400000.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio438360_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog view, since trackInfoScrollY is updated only
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7HTML, lastBadUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service with a START intent unless a binding exists or is under way, binds
     * the cache service, and registers the three local receivers once each; onStop undoes all of
     * this. updatePlayerUi then redraws from whatever service reference is currently held.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.lordezo.nabulsi.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.lordezo.nabulsi.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lordezo.nabulsi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lordezo.nabulsi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lordezo.nabulsi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lordezo.nabulsi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lordezo.nabulsi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services and unregisters the receivers. The cached title view and
     * seek bar are dropped, which also ends the progress updater on its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio438360_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A swatch of -1 leaves the control-bar background as it is. The contrasting colour, which may
     * itself be -1, then recolours the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(contrastingColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lordezo.nabulsi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager broadcasts registered in onStart.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Whether the service should take the loaded list is decided before playlist is
            // replaced, by comparing the service's list with the old one. The stored modes are
            // applied to the loaded list, which is then synced with the service, shown and saved
            // back to the file.
            if ("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio438360_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            // No saved file could be loaded, so the list is rebuilt from the resource arrays.
            if ("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Performs the same hand-over as for a loaded list, but without saving, because the
            // expand request already asked the manager to save. The refresh progress ends here.
            if ("com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean autoplay = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio438360_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshItem();
                return;
            }
            if (!"com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lordezo.nabulsi.Audio438360.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status is acted on, by hiding the refresh progress.
                // valueOf throws for a status name that PlaylistStatus does not contain.
                String statusString = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player service's broadcasts; every one of them is ignored unless the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Preparing shows the new title and the pause button and resets the time; Stopped
            // resets the bar and blanks a real title; Playing redraws from the service; Paused
            // shows play and starts the blinking time. valueOf throws if the state extra is
            // missing or unknown.
            if ("com.lordezo.nabulsi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lordezo.nabulsi.extra.STATE");
                intent.getIntExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayControls(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow playback,
                // and the cache records what now plays.
                startCacheSync();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and the time only while the seek bar is known.
            if ("com.lordezo.nabulsi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.lordezo.nabulsi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }
            // An empty text shows the no_track placeholder. A non-empty text is blanked while the
            // service is stopped and a real title is showing, matching how the Stopped state
            // blanks the title.
            if ("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lordezo.nabulsi.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // An ERROR broadcast puts its message in the title field.
            if (!"com.lordezo.nabulsi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lordezo.nabulsi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lordezo.nabulsi.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the player and the files on disk.
    /** Runs a cache pass over the list; a pass still running is cancelled. */
    private void startCacheSync() {
        if (audioCacheService == null) return;
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Runs off the main thread over the activity's list and brings each item's cache record in
     * line with the files on disk, the cache settings and the player. Items marked cached but
     * lacking their file, or with caching disallowed, lose the downloaded mark. DOWNLOADED items
     * are marked downloaded when their file exists and caching is allowed, and are reset to NONE
     * otherwise.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio438360 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheAllowed();
                boolean downloadingEnabled = CacheSettings.isDownloadAllowed();

                // When the service plays another list, currentTrackItem is AudioItem.empty().
                // isCurrent counts only together with isPlayingThis, so no row is treated as
                // current in that case.
                if (activity.audioService != null) {
                    boolean isPlayingThis = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    AudioItem currentTrackItem = (isPlayingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    // The loop checks isCancelled for each item, so startCacheSync or onStop can
                    // end a pass early. Queued items start downloading when downloads are allowed,
                    // and PLAYING or STREAMING marks on any row other than the service's current
                    // track become STOPPED.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentTrackItem);

                            if (activity.audioCacheService.isCacheLoaded(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                                if (cacheItem.cached) {
                                    boolean permanentCacheEnabled = cachingEnabled;

                                    if (permanentCacheEnabled) {
                                        permanentCacheEnabled = false;

                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fileName = cacheItem.fileName;
                                                fileName = activity.audioCacheService.getCachedPath(fileName);
                                                File cacheFile = new File(fileName);

                                                if (cacheFile.exists()) {
                                                    permanentCacheEnabled = true;
                                                }
                                            }
                                        }
                                    }

                                    if (!permanentCacheEnabled) {
                                        activity.audioCacheService.setCacheDownloaded(cacheKey, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePermanently = cachingEnabled;

                                    if (cachePermanently) {
                                        cachePermanently = false;

                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fileName = cacheItem.fileName;
                                                fileName = activity.audioCacheService.getCachedPath(fileName);
                                                File cacheFile = new File(fileName);

                                                if (cacheFile.exists()) {
                                                    cachePermanently = true;
                                                }
                                            }
                                        }
                                    }

                                    if (cachePermanently) {
                                        activity.audioCacheService.setCacheDownloaded(cacheKey, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThis || !isCurrent) {
                                        activity.audioCacheService.setCacheState(cacheKey, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (isPlayingThis && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    cacheService = activity.audioCacheService;

                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService = activity.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setCacheState(cacheKey, state);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file and settings checks run; no play states are
                    // touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (activity.audioCacheService.isCacheLoaded(cacheKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.cached) {
                                    boolean permanentCacheEnabled = cachingEnabled;
                                    if (permanentCacheEnabled) {
                                        permanentCacheEnabled = false;
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fileName = cacheItem.fileName;
                                                fileName = activity.audioCacheService.getCachedPath(fileName);
                                                File cacheFile = new File(fileName);
                                                if (cacheFile.exists()) {
                                                    permanentCacheEnabled = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!permanentCacheEnabled) {
                                        activity.audioCacheService.setCacheDownloaded(cacheKey, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePermanently = cachingEnabled;

                                    if (cachePermanently) {
                                        cachePermanently = false;
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String fileName = cacheItem.fileName;
                                                fileName = activity.audioCacheService.getCachedPath(fileName);
                                                File cacheFile = new File(fileName);
                                                if (cacheFile.exists()) {
                                                    cachePermanently = true;
                                                }
                                            }
                                        }
                                    }
                                    if (cachePermanently) {
                                        activity.audioCacheService.setCacheDownloaded(cacheKey, true);
                                    }
                                    else {
                                        activity.audioCacheService.setCacheState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return modified;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the pass changed a record and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean modified) {
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
