/*
 * Drives AudioService and SetRingtoneService through start intents and a bound instance, and reads
 * results from Host's broadcasts and Robolectric shadows. setUp makes every media source last 10
 * s, binds the service and gives it a two-track asset playlist. send, play, step and awaitState
 * wrap an intent and its expected state broadcasts, and finishTrack moves the main looper past a
 * track's end. The tests cover play, pause and stop with the notification, next and previous under
 * each repeat mode, completion, autoplay that loads another list first, an unplayable track, and
 * setting sounds.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.lordezo.nabulsi.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** Playback and ringtones, through the services' intents and binder as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the extras for the track index, state, now-playing text and error message.
     */
    private static final String EXTRA = "com.lordezo.nabulsi.extra.";
    /**
     * Must equal SetRingtoneService's PREFIX, because its extras and broadcast actions are built
     * from that prefix.
     */
    private static final String RINGTONE = "com.lordezo.nabulsi.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The host's media: every source lasts 10 s and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The broadcasts the tests await: playback state, now-playing text, playback errors and
        // both ringtone answers.
        host = new Host("com.lordezo.nabulsi.broadcast.STATE_CHANGED", "com.lordezo.nabulsi.broadcast.NOW_PLAYING_TEXT_CHANGED",
                "com.lordezo.nabulsi.broadcast.ERROR", RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        Intent bind = new Intent("com.lordezo.nabulsi.audio.action.START", null, context, AudioService.class);
        service = (AudioService) ((LocalBinder) host.service(AudioService.class).onBind(bind)).serviceReference.get();
        // Kept in a field so tests can read its current index after each step.
        service.setPlaylist(playlist = assets("track1.wav", "track2.wav"));
    }

    private static Playlist assets(String... files) {
        Playlist playlist = new Playlist.PlaylistBuilder("Audio348038/playlist_0", "Audio348038/playlist_0")
                .addTracks(files, new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        // The notification's content intent opens this class, as the first test checks.
        playlist.ownerClassName = "com.lordezo.nabulsi.Audio348038";
        return playlist;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index sends no TRACK_INDEX, for actions that act on the current track.
        if (index >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", index);
        context.startService(intent);
    }

    private String awaitState() {
        return host.await("STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    /** Plays the track and waits until it plays. */
    private void play(int index) {
        send(service.getPlayAction(), index);
        // Starting a track reports Preparing and then Playing, because the media has no
        // preparation delay.
        assertEquals("Preparing", awaitState());
        assertEquals("Playing", awaitState());
    }

    @Test
    public void playsPausesResumesAndStopsWithItsNotification() {
        play(1);
        // Index 1 has the title Two, so track indexes start at 0.
        assertEquals("Two", host.await("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals(10000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("com.lordezo.nabulsi.Audio348038",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", awaitState());
        send(service.getPlayAction(), 1);
        assertEquals("Playing", awaitState()); // resumed, not prepared again
        send(service.getStopAction(), -1);
        assertEquals("Stopped", awaitState());
        // After stop the service leaves the foreground and reports a position of -1.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
    }

    private void step(String action, int expectedIndex) {
        send(action, -1);
        assertEquals("Preparing", awaitState());
        assertEquals("Playing", awaitState());
        assertEquals(expectedIndex, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        play(0);
        step(service.getNextAction(), 1);
        // At the end of the list next does nothing, unless all tracks repeat.
        send(service.getNextAction(), -1);
        host.runUntil(() -> true);
        assertEquals(1, playlist.getCurrentIndex());
        // No STATE_CHANGED among the received broadcasts shows that next at the end of the list
        // did nothing.
        for (Intent intent : host.received) assertTrue(!intent.getAction().endsWith("STATE_CHANGED"));
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, next from the last of two tracks wraps to 0, and previous from 0 wraps
        // back to 1.
        step(service.getNextAction(), 0);
        step(service.getPreviousAction(), 1);
        // Repeating one track, the user still moves on.
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // With ONE_TRACK set, previous from 1 still moves to 0.
        step(service.getPreviousAction(), 0);
    }

    private void finishTrack() {
        // 11 s of main-looper time passes the 10 s that every source reports, so the player
        // completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    }

    @Test
    public void completionAdvancesRepeatsOrStops() {
        play(0);
        finishTrack();
        assertEquals("Preparing", awaitState());
        assertEquals("Playing", awaitState());
        // Before any repeat mode is set, completion moves on to track 1.
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        finishTrack();
        assertEquals("Preparing", awaitState());
        assertEquals("Playing", awaitState());
        // With ONE_TRACK, completion replays the same index.
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.OFF);
        finishTrack();
        // With OFF, completion at the last track stops instead of wrapping.
        assertEquals("Stopped", awaitState());
    }

    @Test
    public void autoplayForAnotherListLoadsItThenPlays() throws Exception {
        Playlist saved = assets("track1.wav", "track2.wav");
        saved.id = "saved";
        // Saved under the file name that the manager's load intent reads, with the id saved, which
        // differs from the bound list's id.
        new Playlist.PlaylistLoader(saved).save(context, "Audio348038_playlist.json");
        Intent load = Audio348038_PlaylistManager.createLoadIntent(context, "Audio348038_playlist.json");
        // Because the list named by PLAYLIST_ID is not the current one, the service runs the load
        // PendingIntent and prepares index 1 only once that list is in place.
        context.startService(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "saved").putExtra(EXTRA + "TITLE", "Two")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // The TITLE extra is shown as the now-playing text before the list is loaded.
        assertEquals("Two", host.await("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals("Preparing", awaitState());
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackThatCannotBeOpenedEndsInAnError() {
        // The second track names a file that the assets do not hold, so opening index 1 fails.
        service.setPlaylist(playlist = assets("track1.wav", "missing.wav"));
        send(service.getPlayAction(), 1);
        // The error message names the track by its title.
        assertEquals("Unable to play Two", host.await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", awaitState());
    }

    private Intent setSound(AudioItem item, int type) {
        context.startService(new Intent(context, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", playlist.folder).putExtra(RINGTONE + "RINGTONE_TYPE", type));
        // Either answer is accepted here, and callers check the action.
        return host.await("");
    }

    @Test
    public void assetTrackBecomesTheRingtoneAndTheAlarm() {
        // No default ringtone is set at the start, so a non-null value afterwards shows that the
        // service set it.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertTrue(setSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE).getAction().endsWith("RINGTONE_SET"));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertTrue(setSound(playlist.getItem(1), RingtoneManager.TYPE_ALARM).getAction().endsWith("RINGTONE_SET"));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        assertNotNull(alarm);
        // Each call inserts its own media-store row, so the two defaults differ.
        assertTrue(!alarm.equals(ringtone));

        // A LIVE item is refused before anything is inserted or set.
        AudioItem live = new AudioItem("http://localhost:8000/live", "Live", "", AudioItem.Type.LIVE);
        assertTrue(setSound(live, RingtoneManager.TYPE_NOTIFICATION).getAction().endsWith("ERROR"));
        // The notification default stays unset, showing that the refusal changed nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
