/*
 * Runs once per collection, driving that collection's playlist manager service through its start
 * intents as its screen would. The sequence is a LOAD that finds no file, an EXPAND of a skeleton
 * list that also saves, an explicit SAVE, a LOAD that reads the file back, and finally CANCEL.
 * Host delivers the intents, and results come back as local broadcasts under the collection's own
 * prefix. The list itself passes through a static slot on the manager class, found by reflection,
 * and the status is read from the manager's shared preferences.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Each collection's playlist manager, driven by its own intents as its screen drives it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Holds the collection names in launcher order; ScreenTest reuses this array for its own
     * parameters.
     */
    static final String[] COLLECTIONS = {"Audio348038", "Audio438357", "Audio438360", "Audio438363",
            "Audioplayer_1596285971_a4be614115", "Audioplayer_1596286118_fa30b5da03",
            "Audioplayer_1596286269_15d1a9cde4", "Audioplayer_1596286456_e91cdadb02",
            "Audioplayer_1596288188_d79086214d", "Audioplayer_1596288801_40f84c2fe5",
            "Audioplayer_1596288923_ac3d922e70"};
    private static final String EXTRA = "com.lordezo.nabulsi.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> collections() {
        List<Object[]> list = new ArrayList<>();
        // The index becomes the playlist folder number, so the first collection uses playlist_0.
        for (int i = 0; i < COLLECTIONS.length; i++) list.add(new Object[]{COLLECTIONS[i], i});
        return list;
    }

    private final String collection;
    private final int number;
    private final Context context = RuntimeEnvironment.getApplication();
    private Class<? extends Service> managerClass;
    private Host host;

    public PlaylistManagersTest(String collection, int number) {
        this.collection = collection;
        this.number = number;
    }

    @Before
    public void setUp() throws Exception {
        // EXPAND fetches the remote entries, so the local content server must be up before any
        // request is sent.
        ContentServer.start();
        // Manager classes are found by naming convention, so a collection without a matching
        // manager fails in setUp.
        managerClass = Class.forName("com.lordezo.nabulsi." + collection + "_PlaylistManager").asSubclass(Service.class);
        String prefix = "com.lordezo.nabulsi." + collection + ".PlaylistManager.broadcast.";
        host = new Host(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
    }

    /**
     * Every request names the same file, so LOAD reads back what EXPAND and SAVE wrote.
     */
    private Intent action(String name) {
        return new Intent("com.lordezo.nabulsi." + collection + ".PlaylistManager.action." + name, null, context, managerClass)
                .putExtra(EXTRA + "FILENAME", collection + "_playlist.json");
    }

    private void send(Intent intent) {
        context.startService(intent);
    }

    private String status() {
        return context.getSharedPreferences("com.lordezo.nabulsi." + collection + ".PlaylistManager", 0)
                .getString("STATUS", null);
    }

    /** The manager's static playlist slot: its (Playlist) setter and () getter, whatever their names. */
    private Object slot(Playlist playlist) throws Exception {
        for (Method method : managerClass.getDeclaredMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) continue;
            method.setAccessible(true);
            if (playlist != null && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Playlist.class)
                return method.invoke(null, playlist);
            if (playlist == null && method.getParameterTypes().length == 0 && method.getReturnType() == Playlist.class)
                return method.invoke(null);
        }
        throw new AssertionError("no playlist slot");
    }

    /**
     * Looks up the track arrays by resource name at run time; getIdentifier returns 0 when the
     * collection has no such array.
     */
    private int array(String kind) {
        return context.getResources().getIdentifier(collection + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void loadsExpandsSavesAndReloadsItsList() throws Exception {
        send(action("LOAD"));
        // No playlist file exists yet, so the first LOAD ends with NOT_FOUND.
        assertEquals("NOT_FOUND", host.await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The screen then hands the manager an empty list and asks for it to be expanded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = collection + "/playlist_" + number;
        builder.ownerClassName = "com.lordezo.nabulsi." + collection;
        Playlist skeleton = builder.build();
        // The skeleton is placed in the manager's slot before EXPAND, and afterwards the slot
        // holds the expanded list.
        slot(skeleton);
        send(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals(skeleton.id, host.await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes the manager save without a separate SAVE, so a PLAYLIST_SAVED
        // follows the expansion.
        host.await("PLAYLIST_SAVED");
        Playlist expanded = (Playlist) slot(null);
        // two assets, the remote track (and the live stream), the feed's two episodes
        int tracks = collection.equals("Audio348038") ? 6 : 5;
        assertEquals(tracks, expanded.size());
        assertEquals("Episode 2", expanded.getItem(tracks - 1).title);
        assertEquals(collection + "/playlist_" + number, expanded.folder);
        assertEquals("com.lordezo.nabulsi." + collection, expanded.ownerClassName);

        send(action("SAVE"));
        host.await("PLAYLIST_SAVED");
        assertEquals("SAVED", status());

        // The slot is reset to the skeleton, so the getter can afterwards return only the list
        // that was read from the file.
        slot(skeleton);
        send(action("LOAD"));
        assertEquals(skeleton.id, host.await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("FRESH", status());
        Playlist loaded = (Playlist) slot(null);
        assertNotNull(loaded);
        assertEquals(tracks, loaded.size());
        // With 5 tracks, index 3 is the feed's first episode, whose address carries the feed's
        // query.
        assertEquals("http://localhost:8000/audio.wav?episode=1", loaded.getItemUri(tracks - 2));

        // Once cancelled, the instance ends each later request as cancelled, once.
        send(action("CANCEL"));
        // These two requests carry no cancel of their own. The earlier CANCEL makes each of them
        // end as cancelled, EXPAND first because it was sent first.
        send(action("EXPAND"));
        send(action("LOAD"));
        assertEquals("CANCELLED_EXPANDING", host.await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", host.await("ERROR").getStringExtra(EXTRA + "STATUS"));
        // The stored status is the one from the last request.
        assertEquals("CANCELLED_LOADING", status());
    }
}
