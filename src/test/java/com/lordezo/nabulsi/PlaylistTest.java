/*
 * Unit tests for Playlist's navigation, shuffle order, building from mixed sources and JSON round
 * trip. One more test checks that the playlist manager refuses a saved file older than the allowed
 * age. Lists come straight from the builder, with the file names reused as titles and
 * descriptions.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lordezo.nabulsi.Playlist.AdvanceReason;
import com.lordezo.nabulsi.Playlist.RepeatMode;
import com.lordezo.nabulsi.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist playlist(String... files) {
        String[] words = new String[files.length];
        for (int i = 0; i < files.length; i++) words[i] = files[i].startsWith("http") ? (files[i].endsWith(".xml") ? "feed" : "remote") : "asset";
        return new Playlist.PlaylistBuilder("list", "Audio348038/playlist_0")
                .addTracks(files, files, files, words).build();
    }

    @Test
    public void sequentialNextAndPreviousStopOrWrapAtTheEnds() {
        Playlist list = playlist("a", "b", "c");
        // From a new list, a manual next lands on index 0.
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Without repeat, next and previous return false at the ends and leave the index where it
        // was.
        assertFalse(list.next(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        // With ALL_TRACKS both ends wrap: previous from 0 goes to 2, and next from 2 goes to 0.
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // Repeating one track: the track that ended plays again; the user still moves on.
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.next(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist list = playlist("a", "b", "c", "d", "e");
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.setCurrentIndex(3);
        // The shuffled order begins at the current index 3. Walking next until it returns false
        // must therefore visit all five indexes, and each add to the set must succeed because no
        // index repeats.
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(list.getCurrentIndex());
        while (list.next(AdvanceReason.COMPLETED)) assertTrue(visited.add(list.getCurrentIndex()));
        assertEquals(5, visited.size());
        int last = list.getCurrentIndex();
        // previous steps back inside the shuffled order. With ALL_TRACKS, two manual nexts then
        // return to the last track and wrap to the head of the order, which is index 3.
        assertTrue(list.previous());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(last, list.getCurrentIndex());
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(3, list.getCurrentIndex());
    }

    @Test
    public void aFeedThatCannotBeFetchedAddsNoTracks() {
        // The feed on port 1 cannot be fetched, so it adds no entry and the remote track moves up
        // to index 1.
        Playlist list = playlist("a", "http://localhost:1/feed.xml", "http://localhost:8000/b.wav");
        assertEquals(2, list.size());
        assertEquals("http://localhost:8000/b.wav", list.getItemUri(1));
        // Only the remote track is cacheable; the bundled asset is not.
        assertTrue(list.getItem(1).isCacheable());
        assertFalse(list.getItem(0).isCacheable());
    }

    @Test
    public void savedListLoadsBackWithItsOrderAndModes() throws Exception {
        Playlist list = playlist("a", "b", "c", "http://localhost:8000/d.wav");
        list.ownerClassName = "com.lordezo.nabulsi.Audio348038";
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.repeatMode = RepeatMode.ONE_TRACK;
        list.setCurrentIndex(2);
        list.shuffle();
        new Playlist.PlaylistLoader(list).save(context, "test.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test.json");
        // The loader records when the file was saved, in epoch milliseconds, and it must lie
        // within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        Playlist loaded = loader.getPlaylist(context);
        // The loaded list counts as the same playlist but a different instance, and its shuffled
        // order, index, modes, folder and owner survive.
        assertTrue(loaded.isSamePlaylist(list));
        assertFalse(loaded.isSameInstance(list));
        assertTrue(loaded.hasSameOrder(list));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals("Audio348038/playlist_0", loaded.folder);
        assertEquals("com.lordezo.nabulsi.Audio348038", loaded.ownerClassName);
        assertTrue(loaded.getItem(3).isSameAs(list.getItem(3)));
        assertEquals(3, loaded.indexOfUri("http://localhost:8000/d.wav"));
    }

    @Test
    public void aStaleFileIsNotLoaded() throws Exception {
        // The hand-written file has a timestamp of 1000 ms since the epoch, far older than the one
        // day (86400000 ms) allowed by MAX_AGE_MILLISECS below.
        try (OutputStream out = context.openFileOutput("Audio348038_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1000,\"playlist\":{}}".getBytes("UTF-8"));
        }
        Host host = new Host("com.lordezo.nabulsi.Audio348038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        context.startService(new Intent("com.lordezo.nabulsi.Audio348038.PlaylistManager.action.LOAD", null,
                context, Audio348038_PlaylistManager.class)
                .putExtra("com.lordezo.nabulsi.PlaylistManager.extra.FILENAME", "Audio348038_playlist.json")
                .putExtra("com.lordezo.nabulsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", host.await("PLAYLIST_NOT_LOADED")
                .getStringExtra("com.lordezo.nabulsi.PlaylistManager.extra.STATUS"));
    }
}
