/*
 * Runs once per collection, opening its player screen through a tap on the launcher grid and then
 * using it with real clicks, context menus and option items while Host stands in for the system's
 * services. setUp prepares the fake device in a fixed order: storage, media durations and tags,
 * the content server and a cleared cache map, then Host with the bindable services, before opening
 * the screen and waiting for its list. Playback state is observed through STATE_CHANGED broadcasts
 * and through the one AudioService instance that Host shares with the screen.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/** A collection's player screen, opened from the launcher and used as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ScreenTest {

    /**
     * The prefix for the player's broadcast extras, which differs from the playlist manager's
     * prefix.
     */
    private static final String EXTRA = "com.lordezo.nabulsi.extra.";
    /**
     * The remote track's address on the local content server; each collection's online lesson
     * points here, as the share text confirms.
     */
    private static final String REMOTE = "http://localhost:8000/audio.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> list = new ArrayList<>();
        // Numbering starts at 1 here while playlist folders count from 0, so number - 1 selects
        // the asset folder, for example playlist_0 for Collection 1.
        for (int i = 0; i < PlaylistManagersTest.COLLECTIONS.length; i++) list.add(new Object[]{PlaylistManagersTest.COLLECTIONS[i], i + 1});
        return list;
    }

    private final String collection;
    /** The collection's number, as its titles give it. */
    private final int number;
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Kept so that tearDown and recreate can drive the screen's lifecycle; screen must be read
     * from it again after each recreate.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * This is the one AudioService instance that Host created and binds to the screen, so tests
     * read playback state straight from it.
     */
    private AudioService service;

    public ScreenTest(String collection, int number) {
        this.collection = collection;
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        // The device: mounted storage, media that plays (10 s each) and has tags, the content server.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of 10000 ms, so the seek bar's maximum is 10000 and
        // the total time reads 0:10.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Data sources made from file descriptors are keyed only by their offset. The source built
        // below for track1 therefore equals the one made when the app opens that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor asset = context.getAssets().openFd(collection + "/playlist_" + (number - 1) + "/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bundled artist");
        }
        // Tags for the remote address are keyed by its uri with an empty header map. As a result,
        // bundled and remote tracks get different tags: an artist for one, an album for the other.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Online album");
        ContentServer.start();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // static, kept from other tests

        host = new Host("com.lordezo.nabulsi.broadcast.STATE_CHANGED", "com.lordezo.nabulsi.SetRingtoneService.RINGTONE_SET",
                "com.lordezo.nabulsi.AudioCache.broadcast.DOWNLOADED", "com.lordezo.nabulsi.AudioCache.broadcast.DELETED");
        // Binds to AudioService with either the START or the PLAY action are answered with the
        // same instance's binder.
        host.bindable(AudioService.class, "com.lordezo.nabulsi.audio.action.START", "com.lordezo.nabulsi.audio.action.PLAY");
        host.bindable(AudioCacheService.class, "com.lordezo.nabulsi.AudioCache.action.START");
        service = host.service(AudioService.class);
        open();
    }

    @After
    public void tearDown() {
        // Stopped, the screen drops its receivers, so a manager's late broadcast reaches none in the next test.
        controller.pause().stop().destroy();
        DataSource.reset();
    }

    /** Opens the screen as the launcher's cell does, and waits for its list. */
    private void open() {
        // Each call builds a fresh launcher, so reopening after a destroy goes through the same
        // tap.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = launcher.findViewById(R.id.collections);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Only the cell titled with this number is clicked. If none is laid out, no activity
            // is started and the next lines fail.
            if (text(cell, R.id.collection_title).equals("Collection " + number)) cell.performClick();
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.lordezo.nabulsi." + collection, intent.getComponent().getClassName());
        try {
            // The screen is built with the launcher's own intent, so its extras reach the screen
            // as they would on a device.
            controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        screen = controller.get();
        // Episode 2 appears only after the feed has been fetched, so its row showing means the
        // list was loaded, expanded and displayed.
        host.runUntil(() -> row("Episode 2") != null);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Returns null instead of failing so it can serve as a wait condition; only attached rows are
     * searched.
     */
    private View row(String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text(list.getChildAt(i), R.id.row_title).equals(title)) return list.getChildAt(i);
        return null;
    }

    /**
     * Each collection's lessons are titled with its number, and the third is the online one. For
     * collection 4, part 3 reads "Lesson 4.3 (online)".
     */
    private String lesson(int part) {
        return "Lesson " + number + "." + part + (part == 3 ? " (online)" : "");
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private String awaitState() {
        return host.await("STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    /**
     * Consumes any other states first; await fails after 10 s if Playing never arrives.
     */
    private void awaitPlaying() {
        while (!awaitState().equals("Playing")) ;
    }

    /** Long-presses the row and picks the item of this group from its context menu. */
    private void contextItem(String title, int group) {
        // Builds the menu as a long press would, then passes the first item with this group id to
        // the screen's handler.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(title).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the menu of " + title);
    }

    private boolean hasContextGroup(String title, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(title).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) return true;
        return false;
    }

    /**
     * Clicks through the shadow activity, which calls the options-item handler with an item of
     * this id.
     */
    private void option(int id) {
        shadowOf(screen).clickMenuItem(id);
    }

    private Dialog awaitDialog(final Class<? extends Dialog> type) {
        // The latest dialog must both be of this type and be showing, because an earlier dialog of
        // another type may still be the latest.
        host.runUntil(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsItsOwnCollection() {
        for (String title : new String[]{lesson(1), lesson(2), lesson(3), "Episode 1"}) assertNotNull(title, row(title));
        assertEquals("First lesson of collection " + number, text(row(lesson(1)), R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("Collection " + number, ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Its own manager expanded and saved the list.
        assertEquals("SAVED", context.getSharedPreferences("com.lordezo.nabulsi." + collection + ".PlaylistManager", 0)
                .getString("STATUS", null));
        // The collections played by Audio348038 show track info through their own companions
        // (the one without companions through Audio348038's); the others create theirs in place.
        if (!(screen instanceof Audio348038)) return;
        String companions = collection.endsWith("a4be614115") ? "Audio348038" : collection;
        // An empty item is enough here, because only the classes of the returned objects are
        // compared.
        AudioItem item = AudioItem.empty();
        Audio348038 player = (Audio348038) screen;
        assertEquals(companions + "_StreamInfoListener", player.streamInfoListener(item).getClass().getSimpleName());
        assertEquals(companions + "_DetailsListener", player.detailsListener(item).getClass().getSimpleName());
        assertEquals(companions + "_NoDetailsRunnable", player.noDetailsRunnable(item).getClass().getSimpleName());
        assertEquals(companions + "_InfoFailedRunnable", player.failedRunnable().getClass().getSimpleName());
    }

    @Test
    public void tapOnARowPlaysIt() {
        row(lesson(2)).performClick();
        awaitPlaying();
        assertEquals(lesson(2), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Playing", text(row(lesson(2)), R.id.row_status));
    }

    @Test
    public void controlButtonsPlayPauseResumeStepAndStop() {
        // With no track selected, play starts the first lesson.
        click(R.id.play);
        awaitPlaying();
        assertEquals(lesson(1), service.getNowPlayingText());
        click(R.id.pause);
        // Pause and resume each produce one state change, so the very next state is checked
        // instead of waiting past others.
        assertEquals("Paused", awaitState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals("Playing", awaitState());
        click(R.id.next);
        awaitPlaying();
        assertEquals(lesson(2), text(R.id.track_title));
        click(R.id.prev);
        awaitPlaying();
        assertEquals(lesson(1), text(R.id.track_title));
        option(R.id.stop);
        assertEquals("Stopped", awaitState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void seekBarAndTimesFollowPlaybackAndBlinkWhilePaused() {
        click(R.id.play);
        awaitPlaying();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));
        // After 3.1 s of looper time the current time reads 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));

        // Calls the listener as a user's drag would, with fromUser set to true; the service's
        // position then follows the bar exactly.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7000, service.getCurrentPosition());
        assertEquals("0:07", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("Paused", awaitState());
        View time = screen.findViewById(R.id.time_current);
        // Two samples taken 500 ms apart must differ, which shows that the paused time toggles its
        // visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreSetByButtonsAndMenusAndKept() {
        // The shuffle indicator turns shuffle on and the menu item turns it off. The repeat
        // indicator cycles through one track, all tracks and off, announcing each change with a
        // toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_on);

        // Destroying and reopening the screen checks that the modes are kept: the menu shows them
        // checked and the service still repeats one track.
        controller.pause().stop().destroy();
        open();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called directly so that the check marks reflect the current
        // modes before they are read.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    /** Waits for the track info dialog of this track, and gives its content. */
    private View awaitTrackInfo(final String title) {
        // The title is matched by prefix because it may carry more text after the track's name, as
        // the live entry's title does.
        host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    && text(dialog.findViewById(R.id.scrollview), R.id.title_text).startsWith(title);
        });
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Android prepares a managed dialog on every showDialog, Robolectric only on its first:
        // dropping it makes the next show prepare it again, as on a device.
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoOfBundledRemoteAndLiveTracks() {
        contextItem(lesson(1), 6);
        View info = awaitTrackInfo(lesson(1));
        // The artist comes from the metadata registered in setUp for track1 at its asset offset.
        assertEquals("Bundled artist", text(info, R.id.artist_text));
        assertEquals("First lesson of collection " + number, text(info, R.id.description_text));
        closeTrackInfo();

        // The online lesson's tags come from the remote address, so it has an album and no artist.
        contextItem(lesson(3), 6);
        info = awaitTrackInfo(lesson(3));
        assertEquals("Online album", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        closeTrackInfo();

        // Only some collections have the live entry, so this part runs only where its row exists.
        if (row("Live radio") != null) {
            contextItem("Live radio", 6);
            info = awaitTrackInfo("Live radio");
            // The live entry's title carries the stream's current title after the name, and its
            // stats line carries the listener counts.
            assertTrue(text(info, R.id.title_text).endsWith("Morning lecture"));
            assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
            closeTrackInfo();
        }

        // Turned while the bundled track's info loads: the list loads again, and the info comes.
        contextItem(lesson(1), 6);
        // recreate makes a new activity instance, so screen must be read again before use.
        controller.recreate();
        screen = controller.get();
        // Android shows the saved progress dialog again, Robolectric restores no managed dialog.
        screen.showDialog(3);
        assertEquals("Bundled artist", text(awaitTrackInfo(lesson(1)), R.id.artist_text));
    }

    /** The user's answer on the system screen that lets apps change system settings. */
    private void writeSettings(int mode) {
        // Permission to write settings is an app op, so the user's answer is set through
        // AppOpsManager for this app's uid and package.
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), context.getPackageName(), mode);
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
        // Storage permission is granted up front, so the settings request is the dialog that
        // appears.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(lesson(1), 1);
        // Changing system settings is not allowed yet: the screen asks for it.
        AlertDialog request = (AlertDialog) awaitDialog(AlertDialog.class);
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result. Once the op is set to allowed,
        // receiveResult hands the screen the user's answer, and the ringtone is set afterwards.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.await("RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // With the op already allowed, the later requests set the sound without asking.
        contextItem(lesson(2), 2);
        host.await("RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(lesson(2), 3);
        host.await("RINGTONE_SET");
        assertEquals(lesson(2) + " is now the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackOrWhatPlays() {
        contextItem(lesson(3), 4);
        // Sharing one track names the track and its address; sharing what is playing names only
        // this bundled lesson.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + lesson(3) + " " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));

        row(lesson(1)).performClick();
        awaitPlaying();
        option(R.id.share);
        assertEquals("Listening to " + lesson(1), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsDeletesAndCancelsARemoteTrack() {
        contextItem(lesson(3), 12);
        host.await("DOWNLOADED");
        // The cache map is static and was cleared in setUp, so this entry and its file come from
        // this download alone.
        CacheItem cached = AudioCacheService.getCacheMap("audio_cache.dat").getCacheItem(REMOTE);
        File file = new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedFilename(REMOTE));
        assertTrue(cached.cached && file.isFile());

        contextItem(lesson(3), 19);
        host.await("DELETED");
        assertFalse(file.exists());

        // While slowContent is set, the server sends the file slowly, so the cancel arrives
        // mid-download. The property is cleared in finally so that later tests get normal speed.
        System.setProperty("slowContent", "true");
        try {
            contextItem(lesson(3), 12);
            contextItem(lesson(3), 13);
            host.runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat").getCacheState(REMOTE) == CacheItem.CacheState.CANCELLED);
        } finally {
            System.clearProperty("slowContent");
        }
        // A cancelled download leaves no partial file at the cached name.
        assertFalse(new File(AudioCacheService.getCacheMap("audio_cache.dat").getCachedFilename(REMOTE)).exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        contextItem(lesson(3), 11);
        awaitPlaying();
        assertEquals(lesson(3), service.getNowPlayingText());
        // isStreaming being false shows that playback uses the downloaded file and not the
        // address.
        assertFalse(service.isStreaming());
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        contextItem(lesson(2), 14);
        awaitPlaying();
        assertEquals(lesson(2), service.getNowPlayingText());
        // After two seconds of play, the restart must bring the position back under one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        contextItem(lesson(2), 18);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getCurrentPosition() < 1000);
        contextItem(lesson(2), 16);
        assertEquals("Paused", awaitState());
        contextItem(lesson(2), 17);
        assertEquals("Stopped", awaitState());
    }

    @Test
    public void optionsMenuRefreshesAndGoesToTheCurrentTrack() {
        // The refresh item's action view stays expanded while the reload runs and collapses when
        // it ends.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> !refresh.isActionViewExpanded());
        assertNotNull(row("Episode 2"));

        // Nothing has played yet, so there is no current track to go to.
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up is the home item; it must start the launcher and finish the screen.
        option(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
