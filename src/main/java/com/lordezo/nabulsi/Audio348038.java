/*
 * Shows one audio collection as a scrolling track list and drives its playback through a bound
 * AudioService, a bound AudioCacheService and a playlist manager service that it reaches only by
 * intents and local broadcasts. onCreate either builds the playlist straight from the collection's
 * track resource arrays or, when the list is expandable, asks the manager for a cached copy;
 * PlaylistManagerReceiver then takes the loaded or expanded list, hands it to the playback service
 * and redraws the rows. onStart binds both services and registers three local receivers, and
 * onStop releases each of them again, so the two methods must stay paired. AudioServiceReceiver
 * keeps the seek bar, time labels, title and play/pause buttons in step with the service, while
 * CacheSyncTask reconciles every row's cache state on a background thread after state changes.
 * Shuffle and repeat modes live in shared preferences and are read back through getShuffleMode and
 * getRepeatMode whenever a playlist is built or adopted.
 */
package com.lordezo.nabulsi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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

import com.lordezo.nabulsi.CacheItem.CacheState;
import com.lordezo.nabulsi.Playlist.AdvanceReason;
import com.lordezo.nabulsi.Playlist.ExpandMode;
import com.lordezo.nabulsi.Playlist.PlaylistBuilder;
import com.lordezo.nabulsi.Playlist.RepeatMode;
import com.lordezo.nabulsi.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Handles clicks on the transport buttons, row taps reported by AudioListAdapter and the per-row
 * context menu. The protected constructor lets a subclass point this same screen at another
 * collection's resources, manager service and row layout, while the no-argument constructor fills
 * in this collection's own values. Most per-collection calls go through the package-private
 * manager and listener factory methods so that a subclass only has to override those.
 */
public class Audio348038 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuCreator
{
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must match in
     * both places or the restored value comes back as null, false or 0.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY  = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    /**
     * Shared preference keys in the file returned by getAppPreferences. The stored values are enum
     * names, so renaming a ShuffleMode or RepeatMode constant makes valueOf throw on a string
     * saved under the old name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Returned as the analytics activity type and lower-cased by getAnalyticsEventName, so "Audio"
     * becomes "audio_event".
     */
    private static final String COLLECTION_NAME = "Audio";

    /**
     * Static, so a single value is shared by every instance and subclass in the process.
     */
    private static boolean firstRun = true;
    /**
     * Static helper used by isParentReachable; one instance serves every screen of this class.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * The collection this screen plays: its id (the class's simple name), its playlist manager,
     * the asset folder of its list, its title, its four track arrays and its row layout. Each
     * Audioplayer_* subclass passes its own.
     */
    private final String collectionId, playlistPath;
    /**
     * Service class that receives the LOAD, SAVE and EXPAND intents; its action strings are
     * prefixed with managerPrefix(), so the two must belong to the same manager.
     */
    private final Class<? extends Service> managerClass;
    /**
     * Resource ids of the collection's title, its four parallel track arrays and the layout used
     * for each list row; the four arrays are passed together to PlaylistBuilder.addTracks and to
     * the EXPAND intent.
     */
    private final int titleRes, filesRes, titlesRes, descriptionsRes, typesRes, rowLayoutRes;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart registers
     * only when the field is null and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one cache pass runs at a time; startCacheSync cancels the running one before
     * starting another and onStop cancels it outright.
     */
    private CacheSyncTask cacheTask;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only when the cache connection actually arrives, and cleared in onStop and on
     * disconnect.
     */
    private boolean cacheBound;

    /**
     * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info description, saved across recreation and re-applied
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. These are saved in onSaveInstanceState so a dialog open
     * during rotation reappears with the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up. It is parcelled into the
     * saved state, so after recreation onPrepareDialog for dialog 3 starts the fetch again;
     * cancelling or finishing the fetch clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running info loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; null when no fetch is in progress.
     */
    InfoLoaderTask activeLoader;
    /**
     * Compared by isNewTrackUrl so a live stream with this URI skips a fresh fetch. Being
     * volatile, a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * playlistExpandable decides whether the list comes from the manager service; autoPlayPending
     * asks for track 0 to play once the list and service are both ready; retainingInstance is true
     * from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean playlistExpandable, autoPlayPending, retainingInstance;
    /**
     * Protected so subclasses can reach the list and its layout manager; the layout manager is
     * also the source of the saved scroll position.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item of the options menu, or null when the menu has no refresh action or is not
     * built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a showRefreshAction call that came before the menu existed,
     * so onCreateOptionsMenu can expand the item later; needRefreshAction decides whether the
     * refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * True while dialog 2 is meant to be on screen; both its OK button and its cancel listener
     * clear it.
     */
    boolean showingTrackInfo;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing so it can be
     * saved and compared with the "no track" string.
     */
    private String statusText;
    /**
     * -1 means no pending ringtone request.
     */
    private int toolbarColor, pendingRequestCode = -1, pendingTrackIndex = -1;
    /**
     * Resolved once in onCreate and used for the app label in share text.
     */
    int appLabelRes = -1;

    /**
     * The list this screen shows. When the service already holds a matching list, the service's
     * instance replaces this one so both work on the same current index and state.
     */
    private Playlist playlist;
    /**
     * Null until the playback connection arrives and again after onDestroy; nearly every playback
     * path checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheListener cacheListener;

    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the old one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Start values that stand until applyToolbarColor assigns colors taken from the toolbar theme
     * or swatch.
     */
    private int activeIconColor = -1 ^ (1 << 29), inactiveIconColor = -1 ^ (1 << 29);

    /**
     * bindPending is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind twice; serviceBound becomes true only in
     * onServiceConnected.
     */
    private boolean serviceBound = false, bindPending = false;
    /**
     * Gates for the context menu entries and the share action; each one is checked both when the
     * menu is built and when its item is chosen.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Flips on every blink tick to alternate the current time label between visible and invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted to it run on the
     * UI thread even when a loader calls from elsewhere.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; the first
     * path that starts it resets it to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen with the playback service when the bind completes: redraws the
     * controls, resumes the pause blink, adopts or hands over the playlist, then performs any
     * pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // The cast only works for a binder of this in-process type; any other binder throws
            // ClassCastException.
            final LocalBinder binder = (LocalBinder)service;

            // The reference may yield null, which is why the following steps check audioService
            // before using it.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the controls reflect whatever the
            // service was doing when it was bound.
            refreshPlaybackUi();

            // A paused service gets the blinking time label straight away rather than waiting for
            // the next STATE_CHANGED broadcast.
            if(audioService != null && isServicePlayingPlaylist())
            {
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                    if(blinkTimer != null) blinkTimer.start();
            }

            // Three cases: the service holds a non-empty list equal to ours, so ours is replaced
            // by its instance; it holds nothing or an empty list, so ours is handed to it; or it
            // holds a different non-empty list, which is left alone.
            if(playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0)
                {
                    if(playlist.isSamePlaylist(serviceList))
                    {
                        // Adopting the service's instance keeps its current index and state, so
                        // the rows show the track it is really playing.
                        playlist = serviceList;

                        // Retry count and auto-resume are cleared whenever the list is adopted or
                        // handed over, so an earlier failure or resume request does not carry into
                        // this screen.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent wins over the generic request to
                // start at track 0; both flags are cleared so neither fires again on a later
                // rebind.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Buttons are redrawn last because the mode can now come from the adopted playlist
            // when preferences are unavailable.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, which gives the
     * paused blink; the timer is started on pause and stopped through stopTimeBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The label is looked up lazily, so until setCurrentTimeText has run there is nothing
            // to blink and the tick does nothing.
            if(currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * On connect, selects the shared cache file, calls mergeAndDelete with this collection's own
     * file name (for example "Audio348038_cache.dat"), then runs a first cache pass so the rows
     * show cached states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service)
        {
            final LocalBinder binder = (LocalBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(collectionId + "_cache.dat");
            // Must follow the assignment above, because startCacheSync returns at once while
            // audioCacheService is null.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            // cacheListener is dropped together with the connection.
            cacheListener = null;
        }
    };

    /**
     * Builds the long-press menu for one row. Every entry uses the row index as its item id and an
     * action code as its group id, so onContextItemSelected recovers both with getItemId and
     * getGroupId; group 6 opens track info, 1 to 3 set ringtone, notification or alarm sound, and
     * 4 shares.
     */
    @Override
    public final void onTrackContextMenu(final ContextMenu menu, final int contextMenuIndex)
    {
        // An invalid index, or no playlist yet, leaves the menu empty, so nothing is shown for the
        // row.
        if(playlist != null && playlist.isValidIndex(contextMenuIndex))
        {
            AudioItem item = playlist.getItem(contextMenuIndex);

            if(item != null)
            {
                // With an item in hand the header is its title and the track info entry is added;
                // without one only the generic header is set and the other entries still follow.
                menu.setHeaderTitle(item.title);

                menu.add(6,
                         contextMenuIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone radio; hasPhoneRadio treats an unavailable
            // telephony service as having one.
            if(ringtoneEnabled && hasPhoneRadio())
                menu.add(1, contextMenuIndex, 0,
                         R.string.audio_context_menu_ringtone);

            if(notificationEnabled)
                menu.add(2, contextMenuIndex, 0,
                         R.string.audio_context_menu_notification_sound);

            if(alarmEnabled)
                menu.add(3, contextMenuIndex, 0,
                         R.string.audio_context_menu_alarm_sound);

            if(shareEnabled)
                menu.add(4,
                         contextMenuIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Fills the protected constructor with this collection's own id, manager, playlist asset
     * folder and resources.
     */
    public Audio348038()
    {
        this("Audio348038", Audio348038_PlaylistManager.class, "Audio348038/playlist_0",
             R.string.Audio348038_activity_title, R.array.Audio348038_track_files,
             R.array.Audio348038_track_titles, R.array.Audio348038_track_descriptions,
             R.array.Audio348038_track_types, R.layout.audio_list_row_audio348038);
    }

    /**
     * Stores the collection description; these fields are final and are used from onCreate onward
     * to build, load, save and expand the playlist.
     */
    protected Audio348038(final String collectionId, final Class<? extends Service> managerClass,
                          final String playlistPath, final int titleRes, final int filesRes,
                          final int titlesRes, final int descriptionsRes, final int typesRes,
                          final int rowLayoutRes)
    {
        this.collectionId = collectionId;
        this.managerClass = managerClass;
        this.playlistPath = playlistPath;
        this.titleRes = titleRes;
        this.filesRes = filesRes;
        this.titlesRes = titlesRes;
        this.descriptionsRes = descriptionsRes;
        this.typesRes = typesRes;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * File the manager loads from and saves to, for example "Audio348038_playlist.json" for the
     * default collection.
     */
    private String playlistFile()
    {
        return collectionId + "_playlist.json";
    }

    // The calls that differ per collection: its manager's, under that manager's own names, and
    // its track info companions. Each Audioplayer_* subclass overrides them.
    boolean managerIsLoading() { return Audio348038_PlaylistManager.isLoading(this); }
    boolean managerIsExpanding() { return Audio348038_PlaylistManager.isExpanding(this); }
    boolean managerIsSaving() { return Audio348038_PlaylistManager.isSaving(this); }
    PlaylistStatus managerStatus() { return Audio348038_PlaylistManager.getStatus(this); }
    Playlist managerPlaylist() { return Audio348038_PlaylistManager.getCurrentPlaylist(); }
    void managerSetPlaylist(final Playlist playlist) { Audio348038_PlaylistManager.setCurrentPlaylist(playlist); }
    String managerPrefix() { return Audio348038_PlaylistManager.getActionPrefix(); }
    Intent managerLoadIntent(final String filename) { return Audio348038_PlaylistManager.createLoadIntent(this, filename); }
    /**
     * Factories for the listeners that the info loaders report to; each receives this activity and
     * the item being looked up.
     */
    AudioLoadTask.DownloadListener streamInfoListener(final AudioItem item) { return new Audio348038_StreamInfoListener(this, item); }
    DialogListener detailsListener(final AudioItem item) { return new Audio348038_DetailsListener(this, item); }
    Runnable noDetailsRunnable(final AudioItem item) { return new Audio348038_NoDetailsRunnable(this, item); }
    Runnable failedRunnable() { return new Audio348038_InfoFailedRunnable(this); }

    @Override
    protected final boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected final boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected final void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected final String getActivityTypeForAnalytics()
    {
        return COLLECTION_NAME;
    }

    @Override
    protected final String getActivityTitleForAnalytics()
    {
        return getString(titleRes);
    }

    @Override
    protected final void onUserLeaveHint() {}

    @Override
    protected final void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Binds the playback and cache services and registers the three local receivers; each step is
     * guarded so a repeated start does not bind or register twice.
     */
    @Override
    public final void onStart()
    {
        super.onStart();

        // Re-read on every start so a change made in the preferences takes effect the next time
        // the screen is shown.
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !bindPending)
        {
            bindPending = true;

            // PLAYER_TYPE 0 is the same value the play paths in this class send with their
            // intents.
            Intent intent = new Intent("com.lordezo.nabulsi.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Nothing is set until the connection arrives, so this guard relies on cacheBound alone.
        if(!cacheBound)
            bindService(new Intent("com.lordezo.nabulsi.AudioCache.action.START", null, this,
                                   AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Relies on localBroadcastManager, which onCreate sets before onStart can run.
        if(audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lordezo.nabulsi.broadcast.STATE_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.POSITION_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.TRACK_CHANGED");
            filter.addAction("com.lordezo.nabulsi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            if((audioReceiver = new AudioServiceReceiver()) != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lordezo.nabulsi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            if((ringtoneReceiver = new SetRingtoneReceiver()) != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist actions carry the manager's own prefix, so this receiver hears only this
        // collection's manager.
        if(playlistReceiver == null)
        {
            final IntentFilter filter = new IntentFilter(
                    managerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(managerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            if((playlistReceiver = new PlaylistManagerReceiver()) != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the controls from current state even before the service connection arrives; with
        // no service it shows the stopped, disabled state.
        refreshPlaybackUi();
    }

    /**
     * A swatch of -1 means none was found, so the controls keep their background; the contrasting
     * color is passed to applyToolbarColor in either case.
     */
    @Override
    protected final void onToolbarSwatchReady(final int swatchColor,
                                              final int contrastingColor)
    {
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(contrastingColor);
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop go to the service as
     * start intents; previous and next move the service's list when it is playing ours and
     * otherwise move only the local index.
     */
    @Override
    public final void onClick(final View view)
    {
        if(view == null) return;

        final int id = view.getId();

        if(id == R.id.play)
        {
            if(audioService != null)
            {
                // The current list is handed to the service on every press, so playback always
                // follows this screen's list and current index.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                                           null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service holds a different list, the press only moves the local current
            // index and redraws the rows; nothing starts playing.
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.next)
        {
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                                           null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if(id == R.id.indicator_shuffle)
        {
            // A two-way toggle between SEQUENTIAL and SHUFFLE that also shows a toast saying which
            // one is now on.
            ShuffleMode shuffleMode = getShuffleMode();

            if(shuffleMode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode repeatMode = getRepeatMode();

            switch(repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles a chosen context menu entry. The item id is the row index and the group id is the
     * action; an id of -1 and unknown groups fall back to super, and every handled group returns
     * true even when its preconditions stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        final int menuIndex = item.getItemId(), type;

        if(menuIndex == -1) return super.onContextItemSelected(item);

        // Track info: remembering the item and showing dialog 3 is enough, because onPrepareDialog
        // for that dialog starts the matching loader.
        if((type = item.getGroupId()) == 6)
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(menuIndex);

                if(audioItem != null)
                {
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch(type)
        {
            // The three sound groups share one pattern: set the sound at once when system settings
            // can be written, otherwise ask for that permission first and keep the group and row
            // for later.
            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSystemSettings())
                        startRingtoneSet(2, menuIndex);
                    else
                        requestWriteSettingsPermission(2, menuIndex);
                }

                break;

            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSystemSettings())
                        startRingtoneSet(1, menuIndex);
                    else
                        requestWriteSettingsPermission(1, menuIndex);
                }

                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSystemSettings())
                        startRingtoneSet(3, menuIndex);
                    else
                        requestWriteSettingsPermission(3, menuIndex);
                }

                break;

            // Shares a text line describing the chosen track, falling back to the app label when
            // the formatted text is empty.
            case 4:
                if(shareEnabled)
                {
                    Intent intent = null;

                    if(playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(menuIndex);

                        if(playlistItem != null)
                        {
                            String shareText = formatTrackText(playlistItem);

                            if(shareText.length() == 0)
                                shareText = getString(R.string.listening_to,
                                                      AppUtils.getAppLabel(this, appLabelRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();

                    if(intent != null) startActivity(intent);
                }

                break;

            // Cancels a download of this track's URI, only through a bound cache service.
            case 13:
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(menuIndex);

                    if(audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;

            // Queues a download without autoplay. Unbound, the request goes to the cache service
            // as a DOWNLOAD intent; bound, it calls downloadIfAbsent directly.
            case 12:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuIndex);

                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        Intent intent = new Intent("com.lordezo.nabulsi.AudioCache.action.DOWNLOAD",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", false);

                        if(audioCacheService == null) startService(intent);
                        else audioCacheService.downloadIfAbsent(audioItem.uri);
                    }
                }

                break;

            // Deletes the cached copy, by intent when the cache service is unbound and by a direct
            // call otherwise.
            case 19:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuIndex);

                    if(audioItem != null)
                    {
                        Intent intent = new Intent("com.lordezo.nabulsi.AudioCache.action.DELETE",
                                                   null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);

                        if(audioCacheService == null) startService(intent);
                        else audioCacheService.deleteCached(audioItem.uri);
                    }
                }

                break;

            // Both groups start playback of the chosen row.
            case 14:
            case 15:
                playTrackAt(menuIndex);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            // Downloads the track and plays it once the download is done. The play request is
            // wrapped in a PendingIntent that the cache service fires after the download, and it
            // carries a load intent for the playlist so that the list can be loaded again before
            // playing.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(menuIndex);

                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this PendingIntent from matching, and so
                        // replacing, one created for another download.
                        final int requestCode = IdGenerator.nextId();
                        final String title = audioItem.title;

                        Intent playIntent = new Intent("com.lordezo.nabulsi.audio.action.PLAY",
                                                       null, this, AudioService.class);
                        playIntent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", menuIndex);
                        playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);

                        if(playlist != null)
                            playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_ID", playlist.id);

                        // The manager prefix travels with the play request so whoever fires it
                        // knows which manager's broadcasts to use.
                        playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_MANAGER_PREFIX",
                                            managerPrefix());

                        if(title != null && !title.isEmpty())
                            playIntent.putExtra("com.lordezo.nabulsi.extra.TITLE", title);

                        Intent loadIntent = managerLoadIntent(playlistFile());
                        playIntent.putExtra("com.lordezo.nabulsi.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(),
                                                                     loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                                                                playIntent, 0);

                        // Only a non-null PendingIntent is passed on; otherwise an error toast is
                        // shown and no download starts.
                        if(autoplayIntent != null)
                        {
                            if(audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri, false, true,
                                                                autoplayIntent);
                            else
                            {
                                Intent cacheIntent = new Intent("com.lordezo.nabulsi.AudioCache.action.DOWNLOAD",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT",
                                                     autoplayIntent);

                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Pause, stop and restart act only when the service holds this playlist and the chosen
            // row is its current index; on other rows pause and stop do nothing.
            case 16:
            {
                boolean isServicePlayingPlaylist = false;

                if(audioService != null && playlist != null)
                {
                    isServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                               playlist.isCurrentIndex(menuIndex);

                    if(isServicePlayingPlaylist)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            case 17:
            {
                boolean isServicePlayingPlaylist = false;

                if(audioService != null && playlist != null)
                {
                    isServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                               playlist.isCurrentIndex(menuIndex);

                    if(isServicePlayingPlaylist)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            }

            // Restarts the current track from 0 and resets its cache progress. On any other row
            // only the cache progress is reset, and only when the cache service is bound; the rows
            // are redrawn when either happens.
            case 18:
            {
                boolean updateList = false;
                boolean isServicePlayingPlaylist = false;

                if(audioService != null && playlist != null)
                {
                    isServicePlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                               playlist.isCurrentIndex(menuIndex);

                    if(isServicePlayingPlaylist)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if(audioCacheService != null)
                            audioCacheService.setCacheProgress(playlist.getItemUri(menuIndex), 0);

                        updateList = true;
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setCacheProgress(playlist.getItemUri(menuIndex), 0);
                        updateList = true;
                    }

                    if(updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores saved state, then chooses how to get the playlist:
     * wait for the manager if it is already loading, ask it for a cached copy when the list is
     * expandable, or build the list directly from the resource arrays.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers the receivers through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleRes);

        // Inflates the control bar in place of the stub; with NO_ID the inflated view keeps the id
        // from its own layout instead of taking one from the stub.
        final ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
        if(mediaControls != null)
        {
            mediaControls.setLayoutResource(R.layout.music_controls);
            mediaControls.setInflatedId(View.NO_ID);

            if(mediaControls.inflate() == null)
                mediaControls.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
        // often; the other buttons only need their listener.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if(imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.next);
        if(imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null) imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // All rows share the adapter's fixed size, so the list does not re-measure itself when the
        // adapter's contents change.
        recyclerView.setHasFixedSize(true); /* improve performance */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks appLabelRes as unresolved. It is resolved once and later passed to
        // AppUtils.getAppLabel for empty share text.
        if(appLabelRes == -1)
            appLabelRes = AppUtils.getAppLabelRes(this);

        showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // Restores dialog, info and refresh-action state. playlistExpandable comes back here too
        // and is used when the manager is still loading.
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(LAST_BAD_HTML);

            // A parcelled pending track means a fetch was running before recreation;
            // onPrepareDialog for dialog 3 will start it again.
            pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrack != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Put back on the title view at once so it does not flash the default text after a
            // rotation.
            if(statusText != null) setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the launching intent asks for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here so no earlier autoplay request survives recreation.
        autoPlayPending = false;

        // A manager still loading means the list will arrive through PlaylistManagerReceiver, so
        // no new load or build is started.
        if(!managerIsLoading())
        {
            playlistExpandable = Playlist.isExpandable(this,
                    typesRes,
                    filesRes);

            if(playlistExpandable)
            {
                needRefreshAction = true;
                // The cached copy may be up to a day old (86400000 ms). While a track info dialog
                // is showing or being fetched, 0 is passed instead of a day.
                loadPlaylistFromCache((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A plain list is built synchronously from the four resource arrays using the
                // stored shuffle and repeat modes and is shown at once.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.name = playlistPath;
                playlistBuilder = playlistBuilder.addTracks(this,
                        filesRes,
                        titlesRes,
                        descriptionsRes,
                        typesRes);
                playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshTrackList();
            }
        }
        else
        {
            // With saved state the restored flags are kept; only a fresh start works them out
            // again.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        typesRes,
                        filesRes);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the refresh spinner is shown or queued for when the
            // menu exists.
            if(managerIsExpanding())
                showRefreshAction();
        }

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display;

        if((display = wm.getDefaultDisplay()) != null)
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColor to derive icon colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched;
     * any other id goes to super.
     */
    @Override
    protected final Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch(id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                // OK and cancel both clear showingTrackInfo so the dialog is not shown again after
                // recreation.
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface,
                                                              int i)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public final void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();

                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the loader and forgets the track;
                // removeDialog drops the dialog so it is created afresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface)
                    {
                        if(activeLoader != null)
                        {
                            activeLoader.cancel(true);
                            activeLoader = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Dialog 2 is filled from the saved info fields and each section is hidden when its text is
     * empty. Dialog 3 starts the info loader suited to the pending track.
     */
    @Override
    protected final void onPrepareDialog(final int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if(id == 2)
        {
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textView;

                // An empty or missing title is shown as the "no title" string instead of being
                // hidden like the other sections.
                if((textView = (TextView)trackInfoView.findViewById(R.id.title_text)) != null)
                    textView.setText((trackInfoTitle != null &&
                                      trackInfoTitle.length() > 0) ? trackInfoTitle :
                                     getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream and description follow one pattern: heading, divider
                // and text are shown together when the value is non-empty and hidden together
                // otherwise.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistDivider != null) artistDivider.setVisibility(View.VISIBLE);

                    if(textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if(artistDivider != null) artistDivider.setVisibility(View.GONE);

                    if(textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumDivider != null) albumDivider.setVisibility(View.VISIBLE);

                    if(textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if(albumDivider != null) albumDivider.setVisibility(View.GONE);

                    if(textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearDivider != null) yearDivider.setVisibility(View.VISIBLE);

                    if(textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if(yearDivider != null) yearDivider.setVisibility(View.GONE);

                    if(textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);

                    if(textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);

                    if(textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionDivider != null)
                        descriptionDivider.setVisibility(View.VISIBLE);

                    if(textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll is applied after the text has been laid out;
                            // scrolling before layout would be clamped to 0.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionDivider != null)
                        descriptionDivider.setVisibility(View.GONE);

                    if(textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3)
        {
            // Three paths: a live stream uses AudioLoadTask on its URI, an asset track uses
            // AssetInfoTask on an opened file descriptor, and any other track uses RemoteInfoTask
            // on its URI.
            if(pendingTrack != null)
            {
                if(pendingTrack.type.isLiveStream())
                {
                    // A live stream whose URI equals lastBadUrl is not fetched again; empty track
                    // info is shown at once instead.
                    if(isNewTrackUrl(pendingTrack.uri))
                    {
                        final AudioItem trackInfoItem = pendingTrack;

                        // The loader is stored in activeLoader before execute so a cancel during
                        // the fetch can reach it.
                        InfoLoaderTask audioTask = new AudioLoadTask(streamInfoListener(trackInfoItem));

                        activeLoader = audioTask;
                        audioTask.execute(new String[]{trackInfoItem.uri});
                    }
                    else onTrackInfoLoaded(pendingTrack, TrackInfo.empty());
                }
                else
                {
                    final AudioItem trackInfoItem = pendingTrack;

                    if(trackInfoItem.isAsset())
                    {
                        InfoLoaderTask assetTask = new AssetInfoTask(detailsListener(trackInfoItem));

                        activeLoader = assetTask;

                        AssetFileDescriptor afd;

                        try
                        {
                            final String fileName = trackInfoItem.uri;
                            final String folderName = playlist != null ? playlist.folder : playlistPath;
                            String uri;

                            // Asset tracks are opened relative to the playlist folder when one is
                            // set. For example, folder "a" and file "b.mp3" open "a/b.mp3". While
                            // the list loads again (after a rotation) the folder is the list's own.
                            if(folderName != null && !"".equals(folderName))
                                uri = folderName + "/" + fileName;
                            else
                                uri = fileName;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch below then clears the pending state and posts
                            // the no-details runnable instead.
                            afd = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException e)
                        {
                            e.printStackTrace();
                            activeLoader = null;
                            pendingTrack = null;

                            if(uiHandler != null)
                                uiHandler.post(noDetailsRunnable(trackInfoItem));
                        }
                    }
                    else
                    {
                        InfoLoaderTask remoteTask = new RemoteInfoTask(detailsListener(trackInfoItem));
                        activeLoader = remoteTask;
                        remoteTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            }
            else if(uiHandler != null)
                uiHandler.post(failedRunnable());
        }
    }

    /**
     * Refreshes an expandable list after the screen returns from the background: re-expands when
     * the manager's last status is EXPANDED, reloads the saved copy (up to a day old) when it is
     * SAVED, and otherwise does nothing.
     */
    @Override
    protected final void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = managerStatus();

            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylistFromCache(86400000L /* 1 day */);
        }
    }

    /**
     * Cancels any running info fetch and drops the service reference; the service itself was
     * already unbound in onStop.
     */
    @Override
    public final void onDestroy()
    {
        if(activeLoader != null)
        {
            activeLoader.cancel(true);
            activeLoader = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes everything onStart set up, and first saves an expandable playlist unless a save is
     * already running.
     */
    @Override
    public final void onStop()
    {
        super.onStop();

        if(playlistExpandable && !managerIsSaving())
            savePlaylistToFile();

        // Cancelling stops the loop between tracks and also keeps onPostExecute from redrawing.
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is released too, and bindPending is reset so the next onStart binds
        // again.
        if(serviceBound || bindPending)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }

        // The service reference is dropped with the bind so cache calls made while stopped fall
        // back to intents.
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if(audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forces setTrackTitleText and refreshPlaybackUi to look the views up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred request to show it.
        hideRefreshAction();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions,
                                                 int[] grantResults)
    {
        // Codes 1 to 3 are the ringtone groups, and pendingTrackIndex holds the track index
        // stored by startRingtoneSet. A denied or empty result does nothing, and both pending
        // values are cleared for every code.
        switch (requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;

            case 2:
                if(grantResults.length > 0 &&
                   grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;

            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a group and row are still pending, the sound change
     * resumes; otherwise both are cleared.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSystemSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    startRingtoneSet(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the options menu: share is shown as a toolbar icon or removed, and the refresh item
     * is kept only when needRefreshAction is set, expanding at once if a spinner request was
     * deferred.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction)
        {
            // Kept so showRefreshAction and hideRefreshAction can expand and collapse it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if(startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens; ONE_TRACK and ALL_TRACKS pick their own entries and any other mode checks "off".
     */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if(subMenu != null)
            {
                item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if(item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if(item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if(subMenu != null)
            {
                int menuItemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode)
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(menuItemId);

                if(item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle items leave handled false, so their result comes from
     * super even though the mode has already changed; repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem menuItem)
    {
        boolean handled = false;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        switch(menuItem.getItemId())
        {
            case R.id.refresh:
                // The scroll position is stored before expanding so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }

                break;

            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Builds share text from the service's now-playing text when it is prepared, skipping
            // the "no track" text and adding the URI of a remote track; otherwise from the local
            // current item, and finally from the app label.
            case R.id.share:
                String shareText = "";

                if(audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if(title != null && title.length() > 0 &&
                       !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem item = audioService.getCurrentItem();

                    if(item != null && item.isRemote())
                    {
                        if(shareText.length() > 0) shareText += " ";
                        shareText += item.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = formatTrackText(playlist.getCurrentItem());

                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to,
                                          AppUtils.getAppLabel(this, appLabelRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stores the list position, player state and current track every time the screen leaves the
     * foreground.
     */
    @Override
    public final void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public final void onResume()
    {
        super.onResume();
    }

    /**
     * Saves dialog, info and refresh-action state. The scroll offset is read from the live view
     * only while the info dialog is showing; otherwise the last stored offset is not written.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(pendingTrack != null)
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);

        outState.putString(LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Sets a ringtone, notification or alarm sound, first making sure of storage permission. The
     * request code 1 to 3 doubles as the permission request code, so onRequestPermissionsResult
     * can tell which sound was asked for; group and row are kept in the pending fields until the
     * flow ends.
     */
    private void startRingtoneSet(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public final void onClick(final DialogInterface dialog,
                                                                   final int which)
                                         {
                                             switch(which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                     // Uses pendingRequestCode as it is when the button
                                                     // is pressed, which is the code stored at the top of
                                                     // this method.
                                                     ActivityCompat.requestPermissions(
                                                             Audio348038.this,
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
                                     },
                                     new DialogInterface.OnCancelListener()
                                     {
                                         @Override
                                         public final void onCancel(final DialogInterface dialog)
                                         {
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     });
            else
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            // With permission already held, the sound is set at once and both pending values are
            // cleared; any code other than 1 to 3 only clears them.
            switch(requestCode)
            {
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load this collection's saved playlist if it is no older than
     * maxAgeMillis; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromCache(final long maxAgeMillis)
    {
        Intent intent = new Intent(managerPrefix() + "action.LOAD",
                                   null, this, managerClass);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playlistFile());
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Formats a track for sharing. With a title, the artist, album and year that are present
     * follow in parentheses, and a remote URI is appended; for example title "T", artist "A", no
     * album and year "Y" give "T (A, Y)". Without a title only the URI is used. The result is
     * always wrapped in the "listening to" string.
     */
    private String formatTrackText(final AudioItem item)
    {
        String track = "";

        if(item != null)
        {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            if(title != null && title.length() > 0)
            {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                track += title;

                if(hasArtist || hasAlbum || hasYear)
                {
                    track += " ";
                    track += "(";

                    if(hasArtist)
                    {
                        track += artist;

                        if(hasAlbum)
                            track += ", " + album;

                        if(hasYear)
                            track += ", " + year;
                    }
                    else if(hasAlbum)
                    {
                        track += album;

                        if(hasYear)
                            track += ", " + year;
                    }
                    else if(hasYear)
                        track += year;

                    track += ")";
                }

                String fileName = item.uri;

                if(item.isRemote())
                {
                    if(track.length() > 0)
                        track += " ";
                    track += fileName;
                }
            }
            else
            {
                String fileName = item.uri;
                if(fileName != null && fileName.length() > 0)
                    track += item.uri;
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Records fetched info for the track info dialog. The loader fields are cleared at once on the
     * calling thread, while the dialog swap runs on the UI thread through uiHandler.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo)
    {
        activeLoader = null;
        pendingTrack = null;

        if(uiHandler != null)
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    String shoutcastInfo = "";

                    // Compared by identity with TrackInfo.empty(), so only a loader result
                    // carrying real data adds the stream section.
                    if(trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        final String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, for example
                        // "Track" then two line separators then "Song"; otherwise the item title
                        // is used alone.
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                         item.title + newLine + newLine + trackInfo.getSongTitle() :
                                         item.title;

                        // A non-zero status counts as online; listener counts, peak, maximum and
                        // bitrate follow on separate lines.
                        shoutcastInfo = (trackInfo.status != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                   trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                                   trackInfo.peakListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                                   trackInfo.maxListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                                   trackInfo.bitrate);
                    }
                    else trackInfoTitle = item.title;

                    trackInfoShoutcast = shoutcastInfo;
                    // This path never fills artist, album or year, so those sections are always
                    // hidden in the dialog it opens.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackUrl(item.uri);
                }
            });
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, redraws the button, stores
     * the mode and shows the optional toast.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode,
                                final String listenerMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ?
                                   audioService.getPlaylist() : null;

        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when its order differs from the local one; when
            // it is the same instance it was already shuffled above and a second shuffle is
            // skipped.
            if(shuffleMode == ShuffleMode.SHUFFLE)
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs;
        if((prefs = getAppPreferences()) != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // after this call.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if(listenerMessage != null && listenerMessage.length() > 0)
            showToast(listenerMessage);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color, and SHUFFLE keeps the current
     * drawable but tints it with the active color.
     */
    private void updateShuffleButton(final ShuffleMode shuffleMode)
    {
        ImageButton imageButton;

        if((imageButton = (ImageButton)findViewById(R.id.indicator_shuffle)) != null)
        {
            int activeIconColor;

            switch(shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeIconColor = inactiveIconColor;
                    break;

                case SHUFFLE:
                    activeIconColor = this.activeIconColor;
                    break;

                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the local list, redraws the button, stores the mode
     * and shows the optional toast.
     */
    private void setRepeatMode(final RepeatMode repeatMode,
                               final String listenerMessage)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatButton(repeatMode);

        SharedPreferences prefs;
        if((prefs = getAppPreferences()) != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if(listenerMessage != null && listenerMessage.length() > 0)
            showToast(listenerMessage);
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatButton(final RepeatMode repeatMode)
    {
        ImageView imageView;

        if((imageView = (ImageView)findViewById(R.id.indicator_repeat)) != null)
        {
            int activeIconColor;

            switch(repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    activeIconColor = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    activeIconColor = this.activeIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getAttrColor(this,
                                                    R.attr.colorPrimary));
                    activeIconColor = this.activeIconColor;
                    break;

                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(final String rationale,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(rationale)
               .setPositiveButton(android.R.string.ok, onClickListener)
               .setNegativeButton(android.R.string.cancel, onClickListener)
               .setOnCancelListener(onCancelListener)
               .create().show();
    }

    /**
     * The toast is made once with empty text and its text replaced on each call, so quick
     * successive messages update one toast.
     */
    private void showToast(final String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the active icon color from contrastingColor, or from the toolbar theme when it is
     * -1, and the inactive color from the active one. Transport buttons and time labels get the
     * active color; shuffle and repeat start with the inactive color until their update methods
     * run.
     */
    private void applyToolbarColor(final int contrastingColor)
    {
        int activeIconColor = contrastingColor;

        // If the theme attribute is missing as well, the active color keeps its previous value.
        if(activeIconColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if(toolbarTheme != 0)
            {
                activeIconColor = ThemeUtils.getIconColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeIconColor = activeIconColor;
            }
        }
        else this.activeIconColor = activeIconColor;

        this.inactiveIconColor = this.activeIconColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if(toolbarTheme != 0)
        {
            this.inactiveIconColor = ThemeUtils.getInactiveIconColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.activeIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        if((imageView = (ImageView)findViewById(R.id.pause)) != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(this.activeIconColor);

        if((textView = (TextView)findViewById(R.id.time_current)) != null)
            textView.setTextColor(this.activeIconColor);

        if((imageView = (ImageView)findViewById(R.id.prev)) != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        if((imageView = (ImageView)findViewById(R.id.next)) != null)
            imageView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);

        if((imageView = (ImageView)findViewById(R.id.indicator_shuffle)) != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);

        if((imageView = (ImageView)findViewById(R.id.indicator_repeat)) != null)
            imageView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);

        if((textView = (TextView)findViewById(R.id.time_total)) != null)
            textView.setTextColor(this.activeIconColor);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for a ringtone, that the device has a phone radio; the
     * first failing check shows a toast and nothing is sent to SetRingtoneService.
     */
    private void setRingtoneForItem(final int trackIndex, final int ringtoneType)
    {
        if(!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        else if(playlist != null)
        {
            AudioItem item = null;

            if(playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if(item != null)
            {
                if(item.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                   getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                else if(!hasPhoneRadio() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
        }
        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Names a ringtone type for toasts; any type other than ringtone, notification or alarm throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        String type;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
        }

        return type;
    }

    /**
     * True when the service holds a list equal to this screen's, whether or not audio is playing
     * right now.
     */
    private boolean isServicePlayingPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * An unavailable telephony manager counts as having a radio, so the ringtone option stays on
     * in that case.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh item into its progress view; before the menu exists, the request is
     * remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private String getStringForTimeLabel(final int milliSeconds)
    {
        return TimeFormatter.format(milliSeconds);
    }

    /**
     * Views are looked up on first use and cached; onStop clears the cached title view so it is
     * found again after restart.
     */
    private void setCurrentTimeText(final String timeText)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(final String timeText)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into the saved
     * state and into later comparisons.
     */
    private void setTrackTitleText(final String trackTitleText)
    {
        statusText = trackTitleText;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(trackTitleText);
    }

    /**
     * Redraws the seek bar, time labels, title and play/pause buttons from the service. With no
     * service, or one holding a different list, the controls show the stopped state and the rows
     * are redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) return;

        int seekPositionInt;

        if(audioService != null && isServicePlayingPlaylist())
        {
            seekBar.setEnabled(true);

            String seekPositionString;

            if(audioService.isPrepared())
            {
                final int maxDuration = audioService.getDuration();
                seekBar.setMax(maxDuration);

                // The service's text replaces the title only when no title is shown yet, so an
                // error or custom text set by a broadcast is kept.
                if(trackTitleView == null || statusText == null ||
                   statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());

                seekPositionInt = audioService.getCurrentPosition();

                // -1 from the service means no position; both labels then show "0:00".
                if(seekPositionInt != -1)
                {
                    seekBar.setProgress(seekPositionInt);
                    seekPositionString = getStringForTimeLabel(seekPositionInt);
                }
                else
                {
                    seekBar.setProgress(0);
                    seekPositionString = "0:00";
                }

                setCurrentTimeText(seekPositionString);

                seekPositionInt = audioService.getDuration();

                if(seekPositionInt != -1)
                    seekPositionString = getStringForTimeLabel(seekPositionInt);
                else
                    seekPositionString = "0:00";

                setTotalTimeText(seekPositionString);

                // Starts the once-a-second updater; it keeps rescheduling itself only while the
                // service is playing.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else seekBar.setProgress(0);

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(final SeekBar seekBar,
                                                    final int progress,
                                                    final boolean fromUser)
                {
                    // Only user drags seek, and only while the service holds this list;
                    // programmatic progress updates do not seek back into the service.
                    if(fromUser && audioService != null)
                    {
                        if(isServicePlayingPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(getStringForTimeLabel(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {}

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {}
            });

            updatePlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. The item is read through the
     * adapter; if there is none, the index has still been moved but nothing plays.
     */
    private void playTrackAt(final int trackIndex)
    {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        if(adapter != null)
            audioItem = adapter.getItem(trackIndex);

        if(audioItem == null) return;

        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null, this, audioService.getClass());

            intent.putExtra("com.lordezo.nabulsi.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is looked up again so the new track's text is taken from the service.
            trackTitleView = null;

            // When the service is not bound, the play intent is reused for binding, and
            // onServiceConnected redraws the controls instead.
            if(!serviceBound)
            {
                bindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else refreshPlaybackUi();
        }
    }

    /**
     * Shows pause while the service is playing this list and play otherwise, so at most one of the
     * two is visible.
     */
    private void updatePlayPauseVisibility(final boolean isPlaying)
    {
        boolean visible = isPlaying && isServicePlayingPlaylist();
        int playVisibility = View.GONE, pauseVisibility = View.GONE;

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null)
        {
            playVisibility = (visible ? View.GONE : View.VISIBLE);
            playButton.setVisibility(playVisibility);
        }

        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
        {
            pauseVisibility = (visible ? View.VISIBLE : View.GONE);
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /** Runs a cache pass over the list; a pass still running is cancelled. */
    private void startCacheSync()
    {
        // Requires a bound cache service; without one no pass runs.
        if(audioCacheService == null) return;
        if(cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Sets the manager's current playlist before sending SAVE, so the list is in place when the
     * manager handles the intent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent(managerPrefix() + "action.SAVE",
                                   null, this, managerClass);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playlistFile());
        managerSetPlaylist(playlist);
        startService(intent);
    }

    /**
     * A null URL counts as not new, so a null stream URI is never fetched.
     */
    private boolean isNewTrackUrl(final String url)
    {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Advances the seek bar and current time once a second; the chain stops by itself when the
     * service is no longer playing or the seek bar is gone.
     */
    private final Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null) return;

            int seekPositionInt;

            if(seekBar != null)
            {
                seekPositionInt = audioService.getCurrentPosition();

                if(seekPositionInt != -1)
                {
                    seekBar.setProgress(seekPositionInt);
                    setCurrentTimeText(getStringForTimeLabel(seekPositionInt));
                }
                else
                {
                    seekBar.setProgress(seekPositionInt);
                    setCurrentTimeText("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Stops the pause blink and leaves the current time visible, since a tick may have hidden it.
     */
    private void stopTimeBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so this is always true
     * there.
     */
    private boolean canWriteSystemSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? (Settings.System.canWrite(this)) : true;
    }

    /**
     * Stores the group and row, then explains why the permission is needed; OK opens the system
     * write-settings screen for this package with request code 50, and cancel or dismissal clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener()
                             {
                                 @Override
                                 public final void onClick(final DialogInterface dialog,
                                                           final int which)
                                 {
                                     switch(which)
                                     {
                                         case DialogInterface.BUTTON_POSITIVE:
                                             Intent intent =
                                                     new Intent(android.provider.Settings.
                                                                        ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.lordezo.nabulsi"));
                                             startActivityForResult(intent, 50);
                                             break;

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default:
                                             pendingRequestCode = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener()
                             {
                                 @Override
                                 public final void onCancel(final DialogInterface dialog)
                                 {
                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                 }
                             }
        );
    }

    /* hands the newly loaded playlist to the service, keeping the service's current track */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // A missing service or list makes this a no-op; no service list at all skips straight to
        // handing over the new list.
        if(audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if(servicePlaylist != null)
        {
            // Called before the comparisons below, which appear to depend on it.
            Playlist.prepareComparison();

            // When the service already holds our old instance, the index transfer is skipped and
            // only its state is copied.
            if(!servicePlaylist.isSameInstance(playlist))
            {
                // A service playing some other list keeps it, and the new list is not handed over.
                if(!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                int currentTrackIndex = servicePlaylist.getCurrentIndex();

                // The service's index is trusted only if its item still matches what is playing;
                // otherwise the playing item is searched for in the new list, first by item and
                // then by URI.
                if(currentTrackIndex == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex),
                                           audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();

                    if(item != null)
                    {
                        currentTrackIndex = newPlaylist.indexOf(item);

                        if(currentTrackIndex == -1)
                            currentTrackIndex = newPlaylist.indexOfUri(item.uri);
                    }
                    else currentTrackIndex = -1;
                }

                // An index not found (-1) leaves the new list's own current index alone.
                if(newPlaylist.isValidIndex(currentTrackIndex))
                    newPlaylist.setCurrentIndex(currentTrackIndex);
            }

            // Copies the live playback state so rows drawn from the new list show the real state.
            newPlaylist.state = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Puts the playlist into the list, creating the adapter the first time, and scrolls back to
     * the saved position. A pending autoplay starts only if the service is stopped, or paused on a
     * different list, so it never interrupts a track this list is already playing.
     */
    private void refreshTrackList()
    {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, rowLayoutRes));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean notPlaying = !playlist.isSamePlaylist(audioService.getPlaylist());

                // For example, a service paused on this same list is left paused, while one paused
                // on another list starts the requested track.
                if(audioService.isStopped() || (audioService.isPaused() && notPlaying))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if(autoPlayPending)
            {
                boolean notPlaying = !playlist.isSamePlaylist(audioService.getPlaylist());

                if(audioService.isStopped() || (audioService.isPaused() && notPlaying))
                    playTrackAt(0);
            }
            else return;

            // Reached only after an autoplay request was looked at; when neither was pending the
            // method has already returned.
            autoPlayPending = false;
        }
    }

    /**
     * Has the manager rebuild the list from the resource arrays and save it afterwards. An empty
     * list with the stored modes is placed in the manager first; the spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(managerPrefix() + "action.EXPAND",
                                   null, getApplicationContext(), managerClass);

        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.name = playlistPath;
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        managerSetPlaylist(playlistBuilder.build());

        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILES_RES_ID",
                        filesRes);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TITLES_RES_ID",
                        titlesRes);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        descriptionsRes);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        typesRes);
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", playlistFile());
        intent.putExtra("com.lordezo.nabulsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * The file name is fixed, so every collection screen shares one stored shuffle and repeat
     * mode.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.lordezo.nabulsi.AudioActivity",
                                    Context.MODE_PRIVATE);
    }

    /**
     * With preferences available this never returns null, defaulting to OFF; a stored name that is
     * no longer a constant makes valueOf throw.
     */
    private RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs;

        if((prefs = getAppPreferences()) != null)
            return RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name()));
        else
            return null;
    }

    /**
     * Preferences win; the playlist, then the service, then OFF are used only when no preferences
     * can be had.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = readSavedRepeatMode();

        if(repeatMode == null)
        {
            if(playlist != null) repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    private ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs;

        if((prefs = getAppPreferences()) != null)
            return ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = readSavedShuffleMode();

        if(shuffleMode == null)
        {
            if(playlist != null) shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * getPreferences is keyed by the activity class, so each collection screen keeps its own list
     * position; with nothing saved the list goes to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, and also the playlist's state and current index when a
     * playlist exists.
     */
    private void saveListPosition()
    {
        if(layoutManager == null) return;

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // A list with no fully visible row stores 0.
        if(index == RecyclerView.NO_POSITION) index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if(editor != null)
            {
                editor.putInt("listIndex", index);

                if(playlist != null)
                {
                    editor.putString("playerState", playlist.state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Asks the shared checker whether the parent screen can be reached, passing "material".
     */
    @Override
    protected final boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public final String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the collection name, giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return COLLECTION_NAME.toLowerCase() + "_event";
    }

    /**
     * A negative index is ignored; any other is passed to playTrackAt, which handles a row without
     * an item.
     */
    @Override
    public final void onTrackSelected(final int audioItemIndex)
    {
        if(audioItemIndex < 0) return;

        playTrackAt(audioItemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Listens for the ringtone service's success and error broadcasts but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if("com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if("com.lordezo.nabulsi.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the local one, a missing
     * saved copy starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // Worked out against the old local list, before it is replaced: the service is
                // given the new list when it holds no list or one equal to the old.
                boolean resume = false;

                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        resume = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = managerPlaylist();

                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The stored modes are applied to the loaded list, so a saved copy never
                    // overrides the user's current choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded copy is saved straight back through the manager.
                    savePlaylistToFile();

                    if(resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isServicePlayingPlaylist())
                    {
                        if(audioService.getState() == AudioService.PlaybackState.Paused)
                            if(blinkTimer != null)
                                blinkTimer.start();
                    }
                }

                return;
            }
            else if((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // With no usable saved copy, the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            else if((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                boolean resume = false;

                if(audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if(servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist))
                        resume = true;
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = managerPlaylist();

                if(expandedPlaylist != null)
                {
                    // Handled like a load except that no save is sent here, because the EXPAND
                    // intent already asked the manager to save after expanding.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if(resume)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden even when the manager had no list to hand back.
                hideRefreshAction();
            }
            else if((managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
                /* playlist save completed */
            }
            else if((managerPrefix() + "broadcast.ERROR").equals(action))
            {
                String statusString = intent.getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS");

                if(statusString != null)
                {
                    // valueOf throws if the manager sends a status name this enum does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, ignoring every broadcast while the service
     * holds a list other than this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if(!isServicePlayingPlaylist()) return;

            if("com.lordezo.nabulsi.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.lordezo.nabulsi.extra.STATE");
                intent.getIntExtra("com.lordezo.nabulsi.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch(state)
                {
                    // Preparing already shows the pause button and a zeroed position, before any
                    // audio plays.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());

                        updatePlayPauseVisibility(true);
                        stopTimeBlink();

                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseVisibility(false);

                        if(blinkTimer != null) blinkTimer.start();
                        break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);

                        stopTimeBlink();

                        // A stopped service clears a title that is showing but leaves the "no
                        // track" text as it is.
                        if(statusText != null &&
                           !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each track's status follows the
                // service, and the cache records what now plays.
                startCacheSync();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.lordezo.nabulsi.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position comes from the broadcast, with 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.lordezo.nabulsi.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(getStringForTimeLabel(seekPosition));
                }
            }
            else if("com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.lordezo.nabulsi.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track"; while the service is stopped and a title is
                // showing, the title is cleared rather than replaced.
                if(nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitleText(nowPlayingText);
            }
            else if("com.lordezo.nabulsi.broadcast.TRACK_CHANGED".equals(action))
            {
                /* nothing to do for track changes */
            }
            else if("com.lordezo.nabulsi.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title text; a broadcast without one changes
                // nothing.
                final String errorMsg = intent.getStringExtra("com.lordezo.nabulsi.extra.ERROR_MESSAGE");
                if(errorMsg != null)
                    setTrackTitleText(errorMsg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {}
    }

    /**
     * Reconciles each track's cache entry with the files on disk and with what the service is
     * playing, off the UI thread, and redraws the rows when anything changed. The activity field
     * must be set before execute, and the result is a Boolean telling whether any entry changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio348038 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            Object result = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // The cache-allowed flag gates every file check below, so while caching is not
                // allowed each cached entry is marked not downloaded.
                boolean isExternalStorageMounted = CacheSettings.isCacheAllowed();
                boolean needUpdate = false, startDownloads = CacheSettings.isDownloadAllowed();

                if(activity.audioService != null)
                {
                    boolean playingPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item matches no row, so every
                    // row is treated as not playing.
                    AudioItem serviceItem = (playingPlaylist)
                                            ? activity.audioService.getCurrentItem()
                                            : AudioItem.empty();

                    int numTracks = activity.playlist.size();

                    for(int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item == null) continue;

                        String fileName = item.uri;
                        boolean serviceItemMatches = item.isSameAs(serviceItem);

                        // Only entries the cache service has loaded are checked; other rows are
                        // skipped except for the playing-state update below.
                        if(activity.audioCacheService.isCacheLoaded(fileName))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                            // An entry marked cached whose file is gone, or which caching no
                            // longer allows, is marked not downloaded.
                            if(cacheItem.cached)
                            {
                                boolean canStream = (isExternalStorageMounted &&
                                                     activity.audioCacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(
                                                             activity.audioCacheService.
                                                                     getCachedPath(cacheItem.fileName)).exists());

                                if(!canStream)
                                {
                                    activity.audioCacheService.setCacheDownloaded(fileName, false);
                                    needUpdate = true;
                                }
                            }
                            else if(cacheItem.state == CacheState.DOWNLOADED)
                            {
                                boolean canStream = (isExternalStorageMounted &&
                                                     activity.audioCacheService != null &&
                                                     cacheItem.fileName != null &&
                                                     cacheItem.fileName.length() > 0 &&
                                                     new File(
                                                             activity.audioCacheService.
                                                                     getCachedPath(cacheItem.fileName)).exists());

                                if(canStream)
                                    activity.audioCacheService.setCacheDownloaded(fileName, true);
                                else
                                    activity.audioCacheService.setCacheState(
                                            fileName, CacheState.NONE);

                                needUpdate = true;
                            }

                            CacheState serviceItemState = cacheItem.state;

                            // A queued track starts downloading only when downloads are allowed
                            // and the track is cacheable and not a live stream.
                            if(startDownloads && serviceItemState == CacheState.QUEUED)
                            {
                                if(item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadIfAbsent(item.uri);
                            }
                            else
                            {
                                switch(serviceItemState)
                                {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    case PLAYING:
                                    case STREAMING:
                                        if(!playingPlaylist || !serviceItemMatches)
                                        {
                                            activity.audioCacheService.setCacheState(
                                                    fileName, CacheState.STOPPED);
                                            needUpdate = true;
                                        }
                                        break;
                                }
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and unchanged otherwise.
                        if(playingPlaylist && serviceItemMatches)
                        {
                            if(activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setCacheState(fileName,
                                                             (activity.audioService.isStreaming()) ?
                                                             CacheState.STREAMING :
                                                             CacheState.PLAYING);
                                needUpdate = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setCacheState(fileName,
                                                             CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }

                    result = needUpdate;
                }
                else
                {
                    // Without a service only the file checks run; the playing states are left as
                    // they are.
                    int numTracks = activity.playlist.size();

                    for(int i = 0; i < numTracks && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item == null) continue;

                        String fileName = item.uri;

                        if(activity.audioCacheService.isCacheLoaded(fileName))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                            if(cacheItem.cached)
                            {
                                boolean canStream = (isExternalStorageMounted &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.
                                                            getCachedPath(cacheItem.fileName)).exists());

                                // A cached entry whose file is still there needs no change, so the
                                // row is skipped.
                                if(canStream)
                                    continue;
                                else
                                {
                                    activity.audioCacheService.setCacheDownloaded(fileName, false);
                                    needUpdate = true;
                                }
                            }
                            else if(cacheItem.state == CacheState.DOWNLOADED)
                            {
                                boolean canStream = (isExternalStorageMounted &&
                                                    activity.audioCacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.
                                                            getCachedPath(cacheItem.fileName)).exists());

                                if(canStream)
                                    activity.audioCacheService.setCacheDownloaded(fileName, true);
                                else
                                    activity.audioCacheService.setCacheState(fileName,
                                                                 CacheState.NONE);

                                needUpdate = true;
                            }
                        }
                    }

                    result = needUpdate;
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object data)
        {
            // The result starts as a boxed false and is replaced only by a boolean, so this cast
            // always succeeds.
            Boolean needUpdate = (Boolean)data;

            // A cancelled pass never redraws, since a newer pass or onStop has taken over.
            if(!isCancelled() && needUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
