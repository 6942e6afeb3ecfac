/*
 * Runs a music player screen that lists one playlist in a RecyclerView and drives a separately
 * bound AudioService for playback and an AudioCacheService for downloads. onStart binds both
 * services and registers local receivers for player, playlist-manager and ringtone broadcasts, and
 * onStop releases them, so service references and receivers are only live between those two
 * callbacks. The playlist is either built from resource arrays or loaded and expanded by
 * Audio438363_PlaylistManager, whose broadcasts swap in the new list and hand it to the service.
 * Player broadcasts and a one-second progress runnable keep the seek bar, times, title and
 * play/pause buttons in step, while a background CacheSyncTask reconciles each row's cache record.
 * Row context menus start track info lookups, downloads, sharing and ringtone setting, the last
 * passing through write-settings and storage permission steps that carry the chosen action in
 * pendingRequestCode and pendingTrackIndex.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * An activity class representing a Music player
 */
public class Audio438363 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuCreator {
    /**
     * Key in the activity's own getPreferences file for the first fully visible row. saveListState
     * writes it and restoreListIndex reads it.
     */
    private static final String STATE_KEY_LIST_INDEX = "listIndex";

    /**
     * Keys in the shared "com.lordezo.nabulsi.AudioActivity" preferences for the repeat and
     * shuffle mode names. The stored text must be an enum constant name, because loadRepeatMode
     * and loadShuffleMode parse it with valueOf.
     */
    private static final String STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Group id for the track info item, matched in onContextItemSelected.
     */
    static final int TRACK_INFO = 6;

    /**
     * Extra key for the player type sent with play and start intents. Every intent built in this
     * class puts 0 under it.
     */
    private static final String STATE_PLAYER_TYPE = "com.lordezo.nabulsi.extra.PLAYER_TYPE";

    /**
     * Request code for the system write-settings screen. It is kept apart from the codes 1 to 3,
     * which ensureStoragePermission reuses as storage permission request codes.
     */
    private static final int GET_WRITE_PERMISSION_REQUEST_CODE = 50;

    /**
     * Instance-state keys for three flags: the deferred refresh animation, whether the refresh
     * menu item is kept, and whether the playlist comes through the playlist manager.
     */
    private final static String START_PROGRESS_WHEN_READY="StartProgressWhenActionReady";
    private final static String NEED_REFRESH="NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE="PlaylistIsExpandable";

    private static final String FILE_TYPE = "Audio";
    /**
     * Playlist file that the manager loads and saves, and this activity's own cache file, which
     * the cache service merges into the shared one on connect.
     */
    private static final String PLAYLIST_FILE = "Audio438363_playlist.json";
    private static final String CACHE_FILE = "Audio438363_cache.dat";

    /**
     * Instance-state keys for the track info dialog text, the item whose info is being fetched,
     * whether the dialog shows, and the last stream URL whose info failed.
     */
    private static final String ALBUM_TAG = "TrackInfoAlbum";
    private static final String ARTIST_TAG = "TrackInfoArtist";
    private static final String TITLE_TAG = "TrackInfoTitle";
    private static final String DESCRIPTION_TAG = "TrackInfoDescription";
    private static final String DATE_TAG = "TrackInfoYear";
    private static final String SHOUTCAST_TAG = "TrackInfoShoutcast";
    private static final String GETTING_INFO_TAG = "GettingTrackInfo";
    private static final String SHOWING_INFO_TAG = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity uses the same checker. isParentReachable queries
     * it with the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Swatch colour last applied to the music controls background. It stays 0 until
     * onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Resource id of the app label, looked up once in onCreate while it is still -1. The share
     * paths use it for their fallback text.
     */
    int appLabelRes = -1;

    /**
     * Ringtone action (1 ringtone, 2 notification, 3 alarm) and track row waiting on the
     * write-settings screen or the storage permission dialog; -1 in both means nothing is waiting.
     * Every path that ends the wait, whether granted, refused or cancelled, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;
    /**
     * Tints for the controls: activeColor for buttons and text, inactiveColor for shuffle and
     * repeat while they are off. applyThemeColors replaces both starting values from the theme or
     * the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * serviceBound follows the player connection. bindPending is set when bindService is called
     * and is cleared only in onStop, so onStart never starts a second bind while one is
     * outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the next blink tick shows the current time. Each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * is used once, when the player connects or when the list view is refreshed, and is then reset
     * to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playFirstTrack;
    private boolean retainingConfig;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Cache pass that is running now. It is cancelled when a new pass starts and in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * needRefreshAction keeps the refresh menu item. playlistExpandable means the list comes from
     * the playlist manager. startProgressWhenReady asks onCreateOptionsMenu to start the refresh
     * animation once the item exists. All three survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item. It is null until the options menu is built, and stays null when
     * needRefreshAction removes the item.
     */
    private MenuItem refreshItem;

    /**
     * Player connection. On connect it shares one playlist between activity and service, runs
     * pending autoplay and redraws the controls; on disconnect only the bound flag drops.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName classname, IBinder rawBinder) {

            // The binder carries a reference to the service, and get() yields the instance this
            // activity calls directly from then on.
            audioService = (AudioService) ((LocalBinder) rawBinder).serviceReference.get();

            serviceBound = true;

            // The UI is drawn before the playlist handover below, so it reflects the match between
            // lists as it stands at connect time.
            refreshPlaybackUi();

            // A paused track from this list starts the current-time blink, the same cue the Paused
            // broadcast gives.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Playlist handover. When the service already holds a non-empty list that matches this
            // one, the activity adopts the service's instance, so both share one object and its
            // current index. When the service holds no list or an empty one, it receives this
            // activity's list. A different non-empty list on the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        // The retry count is reset and auto-resume is turned off, as playTrack
                        // does before it hands a list over.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Pending autoplay is consumed here. An index from the intent wins over
                // playFirstTrack, and both are cleared so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // Indicators are refreshed last, after any change of list, from the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection. On connect it merges this activity's cache file into the shared one and
     * runs a cache pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder rawBinder) {
            // The cache service instance is taken from the binder, the same way as for the player.
            audioCacheService = (AudioCacheService) ((LocalBinder) rawBinder).serviceReference.get();

            cacheBound = true;

            // The shared cache file is selected before this activity's own cache file is merged
            // into it and deleted. The two calls must keep this order.
            audioCacheService.selectFile("audio_cache.dat");

            // Once the files are merged, a cache pass reconciles every row with the shared cache.
            audioCacheService.mergeAndDelete(CACHE_FILE);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;

            // The cache listener is dropped along with the connection.
            cacheListener = null;
        }
    };

    /**
     * Each tick toggles the current-time view between visible and invisible. The Paused state
     * starts it and startTimeBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Text shown by the track info dialog. showTrackInfo fills these fields, and the saved state
     * keeps them across recreation; trackInfoScrollY restores the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog and
     * onSaveInstanceState read it.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Running info lookup and the item it concerns. Both are cleared when the result is shown,
     * when the progress dialog is cancelled, and when opening an asset fails.
     */
    InfoLoaderTask infoTask;
    AudioItem pendingItem;
    /**
     * Stream URL whose info failed before; isChangedUrl compares against it. Because it is
     * volatile, a read sees the latest write from any thread.
     */
    volatile String lastBadUrl;
    private AudioCacheListener cacheListener;
    /**
     * List the activity shows and edits. After onServiceConnected or a manager broadcast it may be
     * the very instance the service holds.
     */
    private Playlist playlist;

    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private boolean cacheBound;

    /**
     * Self-rescheduling progress tick. It copies the service position to the seek bar and time
     * text every 1000 ms and stops rescheduling once the service is not playing. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Text last put in the title view. It is saved with the instance state and compared with the
     * no-track string to decide whether a new title replaces it.
     */
    private String statusText;

    /**
     * Row tap from the adapter. A negative index is ignored, and any other index is played through
     * playTrack.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each item's id is the track index, and its group id picks the
     * action in onContextItemSelected: TRACK_INFO for info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. The ringtone entry also needs hasTelephony to be true.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // An index that passes isValidIndex can still give a null item. In that case only the
        // generic header is set and no info entry is added.
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            contextMenu.setHeaderTitle(item.title);

            contextMenu.add(TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Gives "audio_event", built from FILE_TYPE.
     */
    private static String getEventName() {
        return FILE_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438363_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return FILE_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. With a title, the
     * artist, album and year that are present follow in brackets, comma separated, and a remote
     * item appends its URI: title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)". With no title the URI alone is used, or an empty string when the item has no URI.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            nowPlaying = audioItem.title;

            if (nowPlaying == null || nowPlaying.length() <= 0) {
                // There's no title, so just show the audio URL.
                nowPlaying = audioItem.uri;
                if (nowPlaying != null && nowPlaying.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                // There's a title.
                String artist = audioItem.artist;
                String album = audioItem.album;
                String yearText = audioItem.year;
                boolean artistPresent = (artist != null && artist.length() > 0);
                boolean albumPresent = (album != null && album.length() > 0);
                boolean yearTextPresent = (yearText != null && yearText.length() > 0);

                // Brackets are added only when at least one of the three parts is present, so a
                // bare title stays bare.
                if (artistPresent || albumPresent || yearTextPresent) {
                    nowPlaying += " (";

                    if (artistPresent) {
                        nowPlaying += artist;

                        if (albumPresent) {
                            nowPlaying += ", " + album;
                        }

                        if (yearTextPresent) {
                            nowPlaying += ", " + yearText;
                        }
                    } else if (albumPresent) {
                        nowPlaying += album;

                        if (yearTextPresent) {
                            nowPlaying += ", " + yearText;
                        }
                    } else if (yearTextPresent) {
                        nowPlaying += yearText;
                    }

                    nowPlaying += ")";
                }

                // A remote URI is appended after a space, even when the brackets part is empty.
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Runs a ringtone action (code 1, 2 or 3) once write access to external storage is granted.
     * With access it calls startSetRingtone at once and clears the pending pair. Without access it
     * records the pair and asks, first showing an explanation dialog when the platform suggests
     * one. The answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex, so the
     * pair is set before any request.
     */
    private void ensureStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request uses pendingRequestCode, so the same code from 1 to
                                // 3 comes back in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio438363.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        handler, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing here, but they still clear the pending pair below.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILE. The age limit travels as an extra:
     * onCreate passes 0 while track info was showing or being fetched and DateUtils.DAY_IN_MILLIS
     * (86,400,000 ms) otherwise, and onRestart passes the day. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.lordezo.nabulsi.Audio438363.PlaylistManager.action.LOAD",
                null, this, Audio438363_PlaylistManager.class);

        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Turns an info result into dialog text and replaces the progress dialog (3) with the info
     * dialog (2). The task fields are cleared at once, and the UI work is posted to the
     * main-thread handler. A null result, or the shared TrackInfo.empty() object, shows only the
     * item's title and description.
     */
    void showTrackInfo(AudioItem audioItem, final TrackInfo result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem item = audioItem;

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // Compared by reference with TrackInfo.empty().
                    if (result != null && result != TrackInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // Example: item title "Radio" with song title "Live" gives "Radio", a
                        // blank line, then "Live". An empty song title leaves just "Radio".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +

                                newLine + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +

                                newLine + getString(R.string.metadata_peak_listeners, result.peakListeners) +

                                newLine + getString(R.string.metadata_max_listeners, result.maxListeners) +

                                newLine + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every result shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog so that onPrepareDialog(2) fills
                    // the views. The dialog's OK and cancel handlers clear it again.
                    showingTrackInfo = true;
                    showDialog(2);

                    isChangedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with activeColor only for SHUFFLE and inactiveColor otherwise.
     * SHUFFLE keeps whatever drawable is already set, while the other modes reset it to the
     * shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;

            switch (shuffleMode) {
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, updates the
     * button, stores the mode name and shows the message when one is given. Turning shuffle on
     * reorders the activity's list first. The service's list is reordered only when its order
     * differs from the activity's, or when the activity has no list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // From here on the stored name is what getShuffleMode returns, ahead of the list's own
        // mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATE_SHUFFLE_MODE, shuffleMode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon, and OFF and ALL_TRACKS show the plain repeat icon. The
     * final tint is activeColor for ONE_TRACK and ALL_TRACKS and inactiveColor for the rest.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;

            switch (repeatMode) {
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service, the activity's list, the button and the shared
     * preferences, in that order. A non-empty message is then toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATE_REPEAT_MODE, repeatMode.name());

                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant.
     * Dismissing with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause shows only when the caller says playing and the
     * service's list is this activity's. Both views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadUrl. onPrepareDialog uses it to skip a
     * stream lookup that already failed for the same URL.
     */
    private boolean isChangedUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Explains the need, then opens the system screen that grants WRITE_SETTINGS to this package,
     * keeping the action and track in the pending pair. The screen returns to onActivityResult
     * under GET_WRITE_PERMISSION_REQUEST_CODE, which goes on to ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lordezo.nabulsi"));
                        startActivityForResult(intent, GET_WRITE_PERMISSION_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), handler,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Looks the view up once and caches it. A missing view makes this a no-op.
     */
    private void setTotalTimeText(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    /**
     * A swatch of -1 means no colour, which leaves the controls background as it is. The
     * contrasting colour always goes to applyThemeColors, where -1 means the colour is taken from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastingColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(contrastingColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // the user is about to put the activity in the background
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends one track to SetRingtoneService as ringtone, notification or alarm sound. The checks
     * run in order: external storage mounted, a playlist, a valid row with an item, not a live
     * stream, and for the ringtone type hasTelephony. The first check that fails shows a long
     * toast instead. The service receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void startSetRingtone(int playlistIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem =
                        playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;

                if (selectedItem != null) {
                    if (!selectedItem.type.isLiveStream()) {
                        // Check for telephony if they want to set the ringtone.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String s = getTypeLabel(ringtoneType);

                        String message = getString(R.string.unable_to_set_live_stream, s);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String s = getTypeLabel(ringtoneType);

            String message = getString(R.string.unable_to_set_no_external_storage, s);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name of a RingtoneManager type, used in toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(final int ringtoneType) {
        String s = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return s;
    }

    /**
     * Caches the view. The blink timer toggles this same view, so the timer checks it for null as
     * well.
     */
    private void setCurrentTimeText(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Plays a row. It moves the list cursor, hands the list to the service and starts the
     * service's play action with the index. Without an adapter item or a connected service it
     * returns after moving the cursor. Clearing trackTitleView makes the next setTrackTitle find
     * the view again. When not bound, the play intent is also used to bind, and onServiceConnected
     * then redraws the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", index);
        startService(intent);

        // Force the title to be refreshed.
        trackTitleView = null;

        if (serviceBound) {
            refreshPlaybackUi();
        } else {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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

    /**
     * Back from the write-settings screen: if the permission is now granted and an action is
     * pending, the flow continues to the storage check; otherwise the pending pair is dropped.
     * Every result is still passed to super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case GET_WRITE_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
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

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();
        // Play sends the current list index, or 0 with no list, and player type 0. The service
        // receives this activity's list first, so the index refers to it.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(STATE_PLAYER_TYPE, 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying implies a non-null audioService, so the service's previous
            // action is used only when it plays this list. Otherwise only the local cursor moves
            // and the rows redraw.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Next mirrors previous, moving the local cursor with the MANUAL reason when the
            // service plays another list.
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches a row menu choice. The item id is the track index and the group id is the action.
     * An id of -1 or an unknown group goes to super, and every handled group returns true even
     * when its checks stop it from acting. Groups 1 to 3 need write-settings access first and
     * storage access second before a ringtone is set.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, selectedIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, selectedIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, selectedIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;
                }
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedIndex);
                            if (audioItem != null)
                            {
                                // The share text comes from buildNowPlayingText, and the app-label
                                // text is used when that text is empty.
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0)
                                {
                                    String title = AppUtils.getAppLabel(this, appLabelRes);
                                    nowPlaying = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            // The item is kept in pendingItem for onPrepareDialog(3), which starts
                            // the lookup when the progress dialog is shown.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable track that is not a live stream and plays it afterwards.
                // The play intent carries the index, the playlist id, the manager's action prefix,
                // the title when present, and a PendingIntent that reloads PLAYLIST_FILE. Each
                // PendingIntent gets its own IdGenerator id, because PendingIntents with equal
                // intents and the same request code count as one, and extras are not compared.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null
                                && audioItem.isCacheable() && ! audioItem.type.isLiveStream())
                        {
                            PendingIntent autoplayIntent = null;

                            int requestCode = IdGenerator.nextId();

                            Playlist p = playlist;
                            String title = audioItem.title;

                            Intent intent = new Intent("com.lordezo.nabulsi.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", selectedIndex);
                            intent.putExtra(STATE_PLAYER_TYPE, 0);

                            if (p != null) {
                                intent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_ID", p.id);
                            }

                            intent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio438363_PlaylistManager.getActionPrefix());

                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.lordezo.nabulsi.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio438363_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);

                            intent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);

                            if (autoplayIntent != null)
                            {
                                // The download goes straight to the bound cache service, or
                                // through a DOWNLOAD intent that starts the service when it is not
                                // bound. Either way autoplay is on.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.lordezo.nabulsi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // The same download without autoplay. When the cache service is bound,
                // downloadIfAbsent is used.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && ! audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadIfAbsent(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.lordezo.nabulsi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(selectedIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the current track of the list
                // the service plays. Retries and auto-resume are reset first.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);

                        if (isPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);

                        if (isPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restarts a track from the beginning. The playing current track is sought to 0
                // and its cache progress reset. Any other row only has its cache progress reset,
                // which needs the bound cache service. The rows redraw only when one of these was
                // done.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex);
                        boolean handled = false;
                        if (isPlaying)
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setCacheProgress(playlist.getItemUri(selectedIndex), 0);
                            }

                            handled = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setCacheProgress(playlist.getItemUri(selectedIndex), 0);
                                handled = true;
                            }
                        }

                        if (handled)
                        {
                            RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or with a DELETE
                // intent when it is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null)
                        {
                            Intent intent;
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.lordezo.nabulsi.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the controls and restores dialog and refresh state, then obtains a playlist. While
     * the manager is already loading, it waits for the manager's broadcast; an expandable list is
     * requested from the manager; a fixed list is built from the resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        boolean lastShowingTrackInfo = false;
        boolean lastGettingTrackInfo = false;
        boolean shouldRefreshPlaylist = true;

        setToolbarTitle(R.string.Audio438363_activity_title);

        // The music controls are a ViewStub filled with the music_controls layout. -1 equals
        // View.NO_ID, so the inflated root keeps the id from its own layout.
        ViewStub musicControlsInclude = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsInclude != null) {
            musicControlsInclude.setLayoutResource(R.layout.music_controls);
            musicControlsInclude.setInflatedId(-1);
            View view = musicControlsInclude.inflate();

            if (view == null) {
                musicControlsInclude.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
        {
            appLabelRes = AppUtils.getAppLabelRes(this);
        }

        Intent intent = getIntent();

        // Restored state covers whether the info dialog was showing, a lookup in progress
        // (pendingItem), the dialog text and scroll offset, the title text and the refresh flags.
        if (savedInstanceState != null) {
            lastShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO_TAG);

            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);

            pendingItem = savedInstanceState.getParcelable(GETTING_INFO_TAG);
            lastGettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TITLE_TAG);

            trackInfoAlbum = savedInstanceState.getString(ALBUM_TAG);

            trackInfoArtist = savedInstanceState.getString(ARTIST_TAG);

            trackInfoYear = savedInstanceState.getString(DATE_TAG);

            trackInfoShoutcast = savedInstanceState.getString(SHOUTCAST_TAG);

            trackInfoDescription = savedInstanceState.getString(DESCRIPTION_TAG);

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // autoPlayTrack falls back to -1 when the extra is absent.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // With the manager already loading, a fresh start still works out the expandable and
        // refresh flags, while a recreated activity keeps its restored ones. A running expansion
        // restarts the refresh animation.
        if (Audio438363_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio438363_track_types, R.array.Audio438363_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio438363_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio438363_track_types, R.array.Audio438363_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 when track info was showing or being fetched, otherwise one day (86,400,000
                // ms), passed as the manager's max-age extra.
                long delay = showingTrackInfo || lastShowingTrackInfo || lastGettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(delay);
                shouldRefreshPlaylist = false;
            }
            else
            {
                // A fixed playlist comes straight from the four resource arrays, with the stored
                // shuffle and repeat modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio438363/playlist_3";

                builder = builder.addTracks(this, R.array.Audio438363_track_files,
                        R.array.Audio438363_track_titles,
                        R.array.Audio438363_track_descriptions,
                        R.array.Audio438363_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
            }

            // The list view is drawn here only when no manager load was just started; a started
            // load draws it from its broadcast.
            if (shouldRefreshPlaylist)
            {
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets activeColor from the argument or, for -1, from the toolbar theme's icon colour, and
     * derives inactiveColor from it through the theme. If the theme attribute is missing,
     * activeColor keeps its previous value and inactiveColor equals it. Playback buttons, title
     * and times take activeColor; shuffle and repeat start at inactiveColor until their indicators
     * update.
     */
    private void applyThemeColors(int contrastingColor) {
        if (contrastingColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                contrastingColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = contrastingColor;
            }
        } else {
            activeColor = contrastingColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView p = (ImageView) findViewById(R.id.play);
        if (p != null) {
            p.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        p = (ImageView) findViewById(R.id.pause);
        if (p != null) {
            p.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv1 = (TextView) findViewById(R.id.track_title);
        if (tv1 != null) {
            tv1.setTextColor(activeColor);
        }

        tv1 = (TextView) findViewById(R.id.time_current);
        if (tv1 != null) {
            tv1.setTextColor(activeColor);
        }

        p = (ImageView) findViewById(R.id.prev);
        if (p != null) {
            p.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        p = (ImageView) findViewById(R.id.next);
        if (p != null) {
            p.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        p = (ImageView) findViewById(R.id.indicator_shuffle);
        if (p != null) {
            p.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        p = (ImageView) findViewById(R.id.indicator_repeat);
        if (p != null) {
            p.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv1 = (TextView) findViewById(R.id.time_total);
        if (tv1 != null) {
            tv1.setTextColor(activeColor);
        }
    }

    /**
     * Managed dialogs: 3 is an indeterminate progress dialog shown while info loads, and 2 is the
     * track info dialog. Cancelling 3 cancels the lookup task and removes the dialog, so the
     * dialog is built fresh the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case 2:
                // The view is inflated once for each time the dialog is created, and
                // onPrepareDialog fills it each time the dialog shows.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share item always on the bar when sharing is enabled, and keeps the refresh item
     * only when needRefreshAction is set. A refresh asked for before the menu existed
     * (startProgressWhenReady) starts its animation here, now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Only need to refresh if there's a playlist file that can be downloaded.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup and drops the item and service references before the activity goes
     * away.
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
     * Repeat choices apply only when a playlist is loaded. Shuffle choices always apply but leave
     * handled false, so super also receives them. Refresh saves the scroll position and starts a
     * fresh expansion.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        if (id == R.id.repeat_mode_all) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

            if (playlist != null) {
                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

            if (playlist != null) {
                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

            if (playlist != null) {
                setRepeatMode(repeatMode, null);

                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            saveListState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            // With a prepared service, the text is the service's now-playing title (unless that is
            // the no-track text) plus the URI of a remote item. Otherwise the list's current item
            // goes through buildNowPlayingText. An empty result falls back to the app label.
            String nowPlaying = "";

            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                String appLabel = AppUtils.getAppLabel(this, appLabelRes);
                nowPlaying = getString(R.string.listening_to, appLabel);
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and playlist state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills each info section and hides the
     * heading, divider and text of any empty section. For 3 it starts the lookup that matches the
     * pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Posting waits for layout, so the saved offset is not applied to a view
                        // that has not been measured yet.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Info lookups are dispatched by item kind: live streams, then app assets, then any
            // other URI as a remote file. Each lookup that starts is stored in infoTask so that
            // cancelling the progress dialog can stop it.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;

                if (item.type.isLiveStream()) {
                    // Remote stream
                    if (isChangedUrl(item.uri)) {
                        // URL has changed since last time we had an error, so go ahead and fetch info.
                        AudioLoadTask infoTask = new AudioLoadTask(new Audio438363_StreamInfoListener(this, item));
                        this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        // The HTML had an error last time and the URL hasn't changed since then.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                    return;
                }

                if (item.isAsset()) {
                    // Local file
                    AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio438363_DetailsListener(this, item));
                    infoTask = assetInfoTask;
                    try {
                        String assetPath = item.uri;
                        // Asset paths are relative to the playlist folder when one is set, for
                        // example folder "a" and uri "b.mp3" give "a/b.mp3". While the list loads
                        // again (after a rotation) the folder is the list's own.
                        String assetFolder = playlist != null ? playlist.folder : "Audio438363/playlist_3";
                        if (assetFolder != null && !"".equals(assetFolder))
                        {
                            assetPath = assetFolder + "/" + assetPath;
                        }

                        // A missing asset throws IOException. The catch clears the lookup and
                        // posts the no-details result.
                        assetInfoTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio438363_NoDetailsRunnable(this, item));
                        }
                    }
                    return;
                }

                RemoteInfoTask infoTask = new RemoteInfoTask(new Audio438363_DetailsListener(this, item));
                this.infoTask = infoTask;

                infoTask.execute(item.uri);
            } else if (handler != null) {
                handler.post(new Audio438363_InfoFailedRunnable(this));
            }
        }
    }

    /**
     * Before each display, checks the submenu entries that match the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();

            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();

            if (submenu != null) {
                int modeItemResId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    default:
                    case OFF:
                        modeItemResId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemResId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = submenu.findItem(modeItemResId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from ensureStoragePermission. Codes 1 to 3 set the
     * pending track as ringtone, notification or alarm sound when access is granted. The pending
     * pair is cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from stopped with an expandable list, the saved manager status picks the next step:
     * EXPANDED expands again, SAVED loads the file with a one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio438363_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that a configuration change is retaining state; onPause sets the flag back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the lookup item, the failed stream URL, the title and the
     * refresh flags for onCreate to restore. The dialog's scroll offset is read from the live view
     * only while the dialog shows; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_INFO_TAG, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadUrl);

        outState.putBoolean(SHOWING_INFO_TAG, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString(TITLE_TAG, trackInfoTitle);
        outState.putString(ALBUM_TAG, trackInfoAlbum);
        outState.putString(ARTIST_TAG, trackInfoArtist);
        outState.putString(DATE_TAG, trackInfoYear);
        outState.putString(SHOUTCAST_TAG, trackInfoShoutcast);
        outState.putString(DESCRIPTION_TAG, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the three local receivers, all of which
     * onStop undoes. The player bind is skipped while one is bound or pending, and the cache bind
     * while it is bound. The final refreshPlaybackUi draws the controls from whatever state is
     * known before the connections arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.lordezo.nabulsi.audio.action.START", null, this, AudioService.class);
            intent.putExtra(STATE_PLAYER_TYPE, 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.lordezo.nabulsi.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordezo.nabulsi.broadcast.STATE_CHANGED");

            filter.addAction("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lordezo.nabulsi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it. It then
     * cancels the cache pass, releases both services and all receivers, and forgets cached views
     * so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio438363_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            // The player connection, or a bind still pending, is released in onStop, and the
            // cache connection with it.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Save the current playlist
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lordezo.nabulsi.Audio438363.PlaylistManager.action.SAVE",
                null, this, Audio438363_PlaylistManager.class);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        // The manager reads the list given to setCurrentPlaylist, so that call comes before the
        // SAVE intent starts the service.
        Audio438363_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Redraws the controls from the service. When the service plays this list, the seek bar range
     * is the track duration and the bar shows the current position, the title is filled when none
     * is shown, the progress tick is scheduled while playing, and dragging seeks. Otherwise the
     * bar is disabled, both times read 0:00, the title shows the no-track text and the rows
     * redraw.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {

                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown title only when there is none or it
                    // is the no-track text, so a message set by a broadcast stays on screen.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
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

                    // A duration of -1 shows 0:00.
                    int td = audioService.getDuration();
                    String totalTime = td != -1 ? TimeFormatter.format(td) : "0:00";
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                startTimeBlink();

                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startTimeBlink() {
        // Stops the blinking and leaves the current time visible.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service is connected and its list matches this activity's by isSamePlaylist,
     * whatever the playback state. Most controls use it to choose between commanding the service
     * and acting locally.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so the result is true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True unless the TelephonyManager reports PHONE_TYPE_NONE. With no TelephonyManager at all,
     * the result is also true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A cached copy counts only when the cache service is connected, the name is non-empty and a
     * file exists at the service's path for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Points the service at the loaded playlist, keeping its current track where it can be found.
     */
    private void syncServicePlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();

                // When the service already holds this activity's list object, the index search is
                // skipped and only the state is copied. Otherwise, if the service's list is not
                // the same playlist as the loaded one, the method returns early and the service
                // keeps its list.
                if (! servicePlaylist.isSameInstance(playlist))
                {
                    if (! servicePlaylist.isSamePlaylist(loadedList))
                    {
                        return;
                    }

                    // The service's index is kept while its item is still the one playing.
                    // Otherwise the playing item is searched for in the loaded list, first as an
                    // item and then by URI. Example: index -1 and a playing item whose URI is at
                    // row 4 of the loaded list make row 4 current. An index the loaded list cannot
                    // hold is not applied.
                    int servicePlaylistCurrentMediaIndex = servicePlaylist.getCurrentIndex();

                    if (servicePlaylistCurrentMediaIndex == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentMediaIndex),
                                    audioService.getCurrentItem())) {
                        // Look the current audio item up in the loaded playlist, first by item, then by URL.
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            servicePlaylistCurrentMediaIndex = loadedList.indexOf(currentAudioItem);
                            if (servicePlaylistCurrentMediaIndex == -1) {
                                servicePlaylistCurrentMediaIndex = loadedList.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            servicePlaylistCurrentMediaIndex = -1;
                        }
                    }

                    if (loadedList.isValidIndex(servicePlaylistCurrentMediaIndex))
                    {
                        loadedList.setCurrentIndex(servicePlaylistCurrentMediaIndex);
                    }
                }

                // The loaded list takes the service's playback state before it replaces the
                // service's list.
                loadedList.state = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the animation once the menu is
     * built.
     */
    private void startRefreshAnimation()
    {
        boolean startProgressReady = true;

        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);

            startProgressReady = false;
        }

        startProgressWhenReady = startProgressReady;
    }

    /**
     * Collapses the refresh view and clears any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Shows the current playlist: it creates the adapter on first use and swaps the list
     * afterwards, restores the scroll position, then runs any pending autoplay.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio438363);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null)
            {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on another list. A pause on this list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && ! playingPlaylist)
                {
                    playTrack(autoPlayTrack);
                }

                // autoPlayTrack is consumed even when the track was not played.
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && ! playingPlaylist)
                {
                    playTrack(0);
                }
            } else {
                // With no autoplay pending it returns here; both autoplay paths reach the line
                // below, which clears playFirstTrack.
                return;
            }

            playFirstTrack = false;
        }
    }

    /**
     * Shared preferences file that holds the repeat and shuffle modes by name. The list scroll
     * position uses the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lordezo.nabulsi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because loadRepeatMode falls back to OFF whenever preferences exist,
     * the list and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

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
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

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
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode r = null;

        if (prefs != null) {
            r = Playlist.RepeatMode.valueOf(prefs.getString(STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return r;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode s = null;

        if (prefs != null) {
            s = Playlist.ShuffleMode.valueOf(prefs.getString(STATE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return s;
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and later
     * comparisons use the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Expand the playlist to find tracks, possibly downloading website info.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lordezo.nabulsi.Audio438363.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio438363_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio438363/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager receives a fresh empty list with the stored modes, the resource arrays to
        // expand from, the file to save to, and SAVE_AFTER_EXPANDING. setCurrentPlaylist comes
        // before startService so the list is in place when EXPAND is handled, and the
        // PLAYLIST_EXPANDED broadcast stops the animation started here.
        Audio438363_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438363_track_files);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438363_track_titles);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438363_track_descriptions);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438363_track_types);

        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Scrolls to the saved first row, or to row 0 when none is stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (RecyclerView.NO_POSITION, -1, becomes 0), plus the
     * list's playback state name and current index, in the activity's private preferences with a
     * synchronous commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(STATE_KEY_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Receives the player's local broadcasts and updates the controls. It ignores all of them
     * while the service plays some other list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lordezo.nabulsi.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState constant name: valueOf throws
                // NullPointerException when the extra is missing and IllegalArgumentException for
                // an unknown name.
                String stateName = intent.getStringExtra("com.lordezo.nabulsi.extra.STATE");
                intent.getIntExtra(STATE_PLAYER_TYPE, 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and a zeroed position before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the current-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        startTimeBlink();
                        break;
                    // Stopped zeroes the position and clears a shown title to an empty string,
                    // leaving the no-track text as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        startTimeBlink();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that rows can show which track is playing
                // or paused, and the cache records what now plays.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lordezo.nabulsi.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position from the service, 0 when the extra is missing. It is ignored while
                // the seek bar has not been looked up.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.lordezo.nabulsi.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPos);

                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. A non-empty text that arrives after a
                // stop, while a title is shown, blanks the title instead.
                String text = intent.getStringExtra("com.lordezo.nabulsi.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.lordezo.nabulsi.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.lordezo.nabulsi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.lordezo.nabulsi.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /** Runs a cache pass over the list; a pass still running is cancelled. */
    private void startCacheSync() {
        // Without a bound cache service there is nothing to reconcile.
        if (audioCacheService == null) return;
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background pass that brings each row's cache record in line with the files on disk and with
     * the player. The activity field is assigned before execute and read from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio438363 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Each row's record is reconciled. A cached record with caching off or the file
                // gone becomes not downloaded. A DOWNLOADED record without the cached flag becomes
                // downloaded when caching is on and the file exists, and NONE otherwise. Any such
                // change sets changed so the rows redraw.
                boolean cacheEnabled = CacheSettings.isCacheAllowed();
                boolean autoDownload = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int i, c = activity.playlist.size();

                    for (i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            boolean currentMatchesTrack = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.isCacheLoaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheDownloaded(trackUrl, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(trackUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With the service connected, QUEUED rows are downloaded when auto
                                // download is allowed, and rows still marked PLAYING or STREAMING
                                // that are not the current track become STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !currentMatchesTrack)) {
                                    activity.audioCacheService.setCacheState(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in other states.
                            if (playingPlaylist && currentMatchesTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(trackUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the player, only the file checks run.
                    int i, c = activity.playlist.size();
                    for (i = 0; i < c && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUrl = audioItem.uri;
                            if (activity.audioCacheService.isCacheLoaded(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);

                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheDownloaded(trackUrl, false);

                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheDownloaded(trackUrl, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(trackUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws the rows only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the
     * activity's list with the manager's current list, reapply the stored modes, sync it with the
     * service and redraw. PLAYLIST_NOT_LOADED starts an expansion, and an ERROR_EXPANDING status
     * stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the list is replaced. It is false with no service or when the
                // service holds a different list, and true when the service holds no list or the
                // same one; in the true cases the new list is handed to the service below.
                boolean playingPlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio438363_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After loading, the list is saved back through the manager.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = !(audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedList = Audio438363_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops on every PLAYLIST_EXPANDED broadcast, even when no list came
                // back.
                stopRefreshAnimation();
            }
            else if ("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.lordezo.nabulsi.Audio438363.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS");

                if (errorMessage != null)
                {
                    // The status must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lordezo.nabulsi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
