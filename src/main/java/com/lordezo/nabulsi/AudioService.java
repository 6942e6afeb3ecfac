/*
 * Runs playback as a started and bound Service around one MediaPlayer that is created anew for
 * every track and released on stop, on error or before the next play. Commands arrive as intents
 * in onStartCommand, including those from the notification buttons, or as calls through the
 * binder. play picks the data source and prepareAsync leads to onPrepared, which starts playback;
 * onCompletion and onError then pick the next track or a retry. Every state change goes through
 * setState, which mirrors the state into the playlist, moves the service in or out of the
 * foreground and broadcasts it. The static instance lets playlist managers hand a loaded list to a
 * waiting autoplay request.
 */
package com.lordezo.nabulsi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: bundled assets from the playlist's folder, remote
 * tracks from the download cache when it holds them, else from the network. It advances by the
 * playlist's shuffle and repeat modes, shows a notification with the controls while it plays and
 * tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Joined with a name, these prefixes give the full intent actions, broadcast actions and extra
     * keys, such as com.lordezo.nabulsi.audio.action.PLAY. Senders and receivers must use the same
     * full strings.
     */
    private static final String ACTION = "com.lordezo.nabulsi.audio.action.";
    private static final String BROADCAST = "com.lordezo.nabulsi.broadcast.";
    private static final String EXTRA = "com.lordezo.nabulsi.extra.";
    private static final int NOTIFICATION_ID = 2;
    /**
     * Counting from 0, a failing stream gets the first attempt plus three retries, four in all,
     * before the error is broadcast.
     */
    private static final int MAX_RETRIES = 3;

    /** The running service, which the playlist managers' worker threads notify. */
    private static volatile AudioService instance;

    /** Stream errors retried for the current track; each user action sets it back to 0. */
    public int retryCount;

    /**
     * Bound to the main looper, so notifyPlaylistLoaded's check and play run there rather than on
     * the manager's worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * prepared is true only between onPrepared and the next release; position, duration, seek and
     * resume all depend on it. streaming tells onError whether a retry may help.
     */
    private boolean prepared, streaming, autoResume;
    private String nowPlayingText = "";
    /** An autoplay request waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The track index for the pending autoplay, used only once a loaded playlist's id matches
     * pendingPlaylistId.
     */
    private int pendingIndex;

    /** A playlist manager loaded a list: a play request that waits for it plays now. */
    static void notifyPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        // The volatile field is read once into a local, so the posted runnable keeps the service
        // it saw. Lists that no request is waiting for are ignored.
        if (service != null && playlist != null) service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (playlist.id.equals(service.pendingPlaylistId)) {
                    // Cleared before playing, so a second load of the same list does not restart
                    // playback.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list; original is the list before expansion. The screen that
     * asked for it hands the service the expanded list itself (setPlaylist), so nothing is left to do.
     */
    static void notifyPlaylistExpanded(Playlist original) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static notify methods and cleared again in onDestroy.
        instance = this;
        // Notification channels exist from Android O on; the id must match the one the
        // notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // Without a TRACK_INDEX extra, the index defaults to the playlist's current index, or
            // to 0 when there is no playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Autoplay for a list the service does not hold: load it, then play.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA + "TITLE"));
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    // Sending the PendingIntent starts the list's load. Playback then waits for
                    // notifyPlaylistLoaded with the same id.
                    if (load != null) load.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // Plays only when next reports a move; otherwise the current playback is left as it
            // is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        }
        // The system does not recreate the service after killing it, yet the intent is still
        // checked for null above.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Takes the service's state at once, so rows bound from this list show what is playing.
        if (playlist != null) playlist.state = state;
    }

    /** Whether playback comes back by itself after a passing loss of audio focus. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        // player is non-null whenever prepared is true, since release clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing from the network rather than from a bundled or cached file. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public void seekTo(int milliseconds) {
        // Seeks before prepare are dropped. Listeners get the requested position, not where the
        // player lands.
        if (!prepared) return;
        player.seekTo(milliseconds);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast("POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", milliseconds));
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Starts the playlist's track at index; with no such track, the first in play order. */
    private void play(int index) {
        if (playlist != null && !playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        // The old player is released before the index moves, so its callbacks cannot act on the
        // new track.
        release();
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title);
        // Sent before the data source is set, so screens update even when opening the track fails.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast("TRACK_CHANGED"));
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder: folder a with uri b.mp3 opens
                // a/b.mp3. A null or empty folder opens the uri as is.
                try (AssetFileDescriptor asset = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                String cached = cache != null && cache.isCacheDownloaded(item.uri) ? cache.getCachedFilename(item.uri) : "";
                // When the cache holds no downloaded file for the uri, or that file is gone,
                // streaming is set and the uri itself is played.
                streaming = !new File(cached).isFile();
                player.setDataSource(streaming ? item.uri : cached);
            }
            // Set before prepareAsync, so the notification and the rows show Preparing until
            // onPrepared.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            stop();
            broadcastError(getString(R.string.unable_to_play, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Playback starts as soon as the track is ready, with focus requested in resume.
        resume();
    }

    private void resume() {
        // Guards against a resume from a PLAY intent or a focus gain after release, when player is
        // null.
        if (!prepared) return;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only a playing track pauses; in Preparing or Stopped the call does nothing.
        if (state != PlaybackState.Playing) return;
        player.pause();
        setState(PlaybackState.Paused);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void release() {
        // Cleared first, so position and duration report -1 from here on.
        prepared = false;
        if (player != null) player.release();
        player = null;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A track that finished cleanly resets the retry count for the next one.
        retryCount = 0;
        // COMPLETED lets the playlist apply its repeat mode. When next reports no further track,
        // playback stops and the foreground notification is removed.
        if (playlist.next(Playlist.AdvanceReason.COMPLETED)) play(playlist.getCurrentIndex());
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // A stream that fails is tried again a few times before the error is reported.
        if (streaming && retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            AudioItem item = getCurrentItem();
            stop();
            broadcastError(getString(R.string.unable_to_play, item != null ? item.title : ""));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A gain resumes only a pause that a transient loss caused; autoResume is cleared either
        // way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == PlaybackState.Paused) resume();
            autoResume = false;
        } else if (state == PlaybackState.Playing) {
            pause();
            // A permanent loss or a duckable loss pauses without a later resume; only
            // LOSS_TRANSIENT sets autoResume.
            autoResume = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void broadcastError(String message) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) playlist.state = state;
        // Stopped leaves the foreground and removes the notification. Every other state rebuilds
        // the notification, so its play or pause button follows the state.
        if (state == PlaybackState.Stopped) stopForeground(true);
        else startForeground(NOTIFICATION_ID, notification());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast("STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
    }

    /** The now-playing notification: its tap reopens the playlist's screen; its buttons control playback. */
    private android.app.Notification notification() {
        // playlist must be non-null here. The screen is opened by the playlist's ownerClassName
        // and told that it came from the notification.
        Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist.name)
                .setOngoing(state != PlaybackState.Paused)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), control(getPreviousAction()));
        if (state == PlaybackState.Paused)
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), control(getPlayAction()));
        else
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), control(getPauseAction()));
        return builder.addAction(android.R.drawable.ic_delete, getString(R.string.stop), control(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), control(getNextAction()))
                .build();
    }

    private PendingIntent control(String action) {
        // All buttons use request code 0, yet each gets its own PendingIntent because their
        // intents differ in action.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }
}
