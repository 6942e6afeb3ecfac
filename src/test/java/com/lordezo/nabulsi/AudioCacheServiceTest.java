/*
 * Exercises the download cache against the local ContentServer. setUp binds the service through
 * Host, clears the static map for audio_cache.dat and selects that file; each test then starts
 * service intents and waits for broadcasts. The local await reads broadcasts one after another and
 * appends every STATUS_CHANGE state to states, so a test can assert the full sequence. The tests
 * cover a download from queue to delete, cancelling, an unreachable host, and saving and reloading
 * the map.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lordezo.nabulsi.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The download cache, through AudioCacheService's intents and binder as the screens use it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * AudioCacheService's actions and broadcasts are built from this prefix, and their extras from
     * EXTRA.
     */
    private static final String CACHE = "com.lordezo.nabulsi.AudioCache.";
    private static final String EXTRA = "com.lordezo.nabulsi.extra.";
    /**
     * A track that the ContentServer started in setUp serves on port 8000.
     */
    private static final String URI = "http://localhost:8000/audio.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService cache;
    /**
     * The STATUS values seen by await, in order, across the whole test.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The broadcast actions the tests wait for, including the loader's LOADED, which has its
        // own prefix.
        host = new Host(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.STATUS_CHANGE",
                "com.lordezo.nabulsi.AudioCacheLoader.broadcast.LOADED");
        Intent bind = new Intent(CACHE + "action.START", null, context, AudioCacheService.class);
        // The LocalBinder's serviceReference holds the service, so tests can also call its methods
        // directly.
        cache = (AudioCacheService) ((LocalBinder) host.service(AudioCacheService.class).onBind(bind)).serviceReference.get();
        AudioCacheService.putCacheMap("audio_cache.dat", null); // the maps are static, kept from other tests
        // With no map and no saved file, selecting the file answers ERROR; awaiting it here keeps
        // that broadcast out of a test's await.
        cache.selectFile("audio_cache.dat");
        host.await("ERROR"); // no cache file yet
    }

    private void download(String uri) {
        context.startService(new Intent(CACHE + "action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    /** Runs the app until the broadcast arrives, noting each state change on the way. */
    private Intent await(String action) {
        while (true) {
            // An empty suffix takes the next broadcast of any kind; broadcasts before the wanted
            // one are dropped once their state has been noted.
            Intent intent = host.await("");
            if (intent.getAction().endsWith("STATUS_CHANGE")) states.add(intent.getStringExtra(EXTRA + "STATUS"));
            if (intent.getAction().endsWith(action)) return intent;
        }
    }

    @Test
    public void downloadGoesFromQueuedToDownloadedAndCanBeDeleted() {
        download(URI);
        Intent downloaded = await("broadcast.DOWNLOADED");
        assertEquals(URI, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        // QUEUED is reported before DOWNLOADING, and both come before the DOWNLOADED broadcast.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        CacheItem item = cache.getCacheItem(URI);
        assertTrue(item.cached);
        File file = new File(cache.getCachedPath(item.fileName));
        assertEquals(8044, file.length());
        // No .part file may remain once the download has finished.
        assertFalse(new File(file.getPath() + ".part").exists());

        // A second request for a cached file downloads nothing, and shows no download running.
        assertTrue(cache.downloadIfAbsent(URI));
        assertEquals(CacheState.READY, cache.getCacheItem(URI).state);
        // A stopped foreground means no download notification stays up.
        assertTrue(shadowOf(cache).isForegroundStopped());

        context.startService(new Intent(CACHE + "action.DELETE", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", URI));
        // The DELETED broadcast carries the removed file's path under TO_PATH.
        assertEquals(file.getPath(), await("broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(URI).cached);

        // The service may end before a background delete does.
        download(URI);
        await("broadcast.DOWNLOADED");
        // The delete is started directly and the service is destroyed before waiting; the
        // broadcast and the static map must still show the delete.
        cache.deleteCached(URI);
        cache.onDestroy();
        await("broadcast.DELETED");
        // Read through the static map because the service instance has been destroyed.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").getCacheItem(URI).cached);
    }

    @Test
    public void cancelledDownloadLeavesNoFile() {
        // System properties are global to the JVM, so the finally clears this one before other
        // tests run.
        System.setProperty("slowContent", "true");
        try {
            download(URI);
            await("broadcast.DOWNLOADING");
            cache.cancelDownload(URI);
            // The cancel is confirmed through the item's state, since no broadcast is awaited for
            // it.
            host.runUntil(() -> cache.getCacheItem(URI).state == CacheState.CANCELLED);
        } finally {
            System.clearProperty("slowContent");
        }
        String path = cache.getCachedPath(URI);
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void unreachableUrlEndsInTheErrorState() {
        // Connections to port 1 on localhost are normally refused, so the download fails quickly.
        String uri = "http://localhost:1/audio.wav";
        download(uri);
        Intent error = await("broadcast.ERROR");
        // The ERROR broadcast names the URI under FILE, not FROM_URI.
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheState.ERROR, cache.getCacheItem(uri).state);
    }

    @Test
    public void mapWithSavedPositionIsSavedAndLoadedBack() throws Exception {
        // A paused item at position 5000 gives the map content to check after reloading.
        cache.setCacheProgressState(URI, 5000, CacheState.PAUSED);
        context.startService(new Intent(CACHE + "action.SAVE_CACHE", null, context, AudioCacheService.class));
        await("broadcast.SAVED");

        // Clearing the static map makes LOAD_CACHE read it back from the saved file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        context.startService(new Intent(CACHE + "action.LOAD_CACHE", null, context, AudioCacheService.class));
        // The full prefix is needed because the suffix broadcast.LOADED would also match the
        // loader's action.
        await(CACHE + "broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertEquals(5000, loaded.getCacheItem(URI).progress);
        assertEquals(CacheState.PAUSED, loaded.getCacheState(URI));

        // "Restart" sets the position back to 0.
        cache.setCacheProgress(URI, 0);
        assertEquals(0, cache.getCacheItem(URI).progress);

        // A load that ends after a switch to another file leaves that file loadable again.
        AudioCacheService.putCacheMap("other.dat", new AudioCacheMap(AudioCacheService.getCacheCapacity(), null));
        context.startService(new Intent(CACHE + "action.LOAD_CACHE", null, context, AudioCacheService.class));
        // The load request is handed to the service before the switch below.
        host.deliver();
        cache.selectFile("other.dat");
        // The loader's own LOADED broadcast ends the load that was started for audio_cache.dat.
        host.await("AudioCacheLoader.broadcast.LOADED");
        cache.selectFile("audio_cache.dat");
        context.startService(new Intent(CACHE + "action.LOAD_CACHE", null, context, AudioCacheService.class));
        // A second load for the original file must still run and report that file by name.
        assertEquals("audio_cache.dat", await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
    }
}
