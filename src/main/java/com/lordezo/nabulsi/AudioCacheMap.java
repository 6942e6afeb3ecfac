/*
 * Keeps per-download cache items (state, progress, downloaded flag and file name) in an
 * access-ordered LinkedHashMap, so reading or writing an item moves it to the newest end. Every
 * setter adds a missing item through item(), and put() then evicts from the eldest end until the
 * size fits the capacity. For each evicted item that was downloaded, put() deletes its file in a
 * FileDeleteTask and reports it to the DeleteListener. Public methods synchronize on the map; the
 * listeners are transient and must be set again after deserialization.
 */
package com.lordezo.nabulsi;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by download URI. Past its capacity the least recently
 * used item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap implements Serializable {

    public interface DeleteListener {
        void onDeleted(String downloadURI, String filename, boolean deleted);
    }

    /** Holds nothing: with capacity 0 it keeps no item. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told only when setCacheState actually changes a state.
     */
    transient StatusListener statusListener;
    transient DeleteListener deleteListener;
    private final int capacity;
    /**
     * True as the third argument makes iteration run from the least to the most recently accessed
     * item, which is what eviction takes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copies the other map's items into this one; on a key in both, the other's item wins. */
    public synchronized void mergeWith(AudioCacheMap other) {
        // The other map is locked while it is read, and each item is copied so the two maps share
        // no CacheItem.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                put(entry.getKey(), entry.getValue().copy());
        }
    }

    public synchronized boolean containsCacheItem(String downloadURI) {
        // containsKey does not count as access, so this check leaves the eviction order unchanged.
        return items.containsKey(downloadURI);
    }

    /** A copy of the item, or a fresh empty one when the map does not hold it. */
    public synchronized CacheItem getCacheItem(String downloadURI) {
        CacheItem item = items.get(downloadURI);
        return item != null ? item.copy() : CacheItem.getNullCopy();
    }

    public synchronized CacheItem.CacheState getCacheState(String downloadURI) {
        CacheItem item = items.get(downloadURI);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state, adding the item when the map does not hold it yet. */
    public synchronized void setCacheState(String downloadURI, CacheItem.CacheState state) {
        CacheItem item = item(downloadURI);
        // A map of no capacity gets no item, and setting the same state again changes nothing and
        // notifies no one.
        if (item == null || item.state == state) return;
        item.state = state;
        if (statusListener != null) statusListener.cacheChanged(downloadURI, state);
    }

    public synchronized void setCacheProgress(String downloadURI, int progress) {
        CacheItem item = item(downloadURI);
        if (item != null) item.progress = progress;
    }

    public synchronized void setCacheProgressState(String downloadURI, int progress, CacheItem.CacheState state) {
        setCacheProgress(downloadURI, progress);
        setCacheState(downloadURI, state);
    }

    public synchronized void setCacheDownloaded(String downloadURI, boolean downloaded) {
        CacheItem item = item(downloadURI);
        if (item != null) item.cached = downloaded;
    }

    public synchronized boolean isCacheDownloaded(String downloadURI) {
        CacheItem item = items.get(downloadURI);
        return item != null && item.cached;
    }

    /** A new file name in the cache folder for the URI, keeping its extension. */
    public String createCacheFilename(String downloadURI) {
        String path = downloadURI.replaceFirst("[?#].*$", "");
        int dot = path.lastIndexOf('.');
        String extension = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        // The name is the URI's hash in hex, an underscore, the current time in milliseconds and
        // the extension; the time keeps repeated downloads of one URI apart.
        return Integer.toHexString(downloadURI.hashCode()) + "_" + System.currentTimeMillis() + extension;
    }

    public synchronized void putCacheFilename(String downloadURI, String filename) {
        CacheItem item = item(downloadURI);
        if (item != null) item.fileName = filename;
    }

    /**
     * The full path of the URI's file; a key the map does not hold is taken as a file name itself.
     * Empty when the item has no file.
     */
    public synchronized String getCachedFilename(String key) {
        CacheItem item = items.get(key);
        // put() relies on this fallback, passing a dropped item's file name as the key.
        String name = item != null ? item.fileName : key;
        if (name == null || name.isEmpty()) return "";
        return new File(name).isAbsolute() ? name : getCacheDir() + "/" + name;
    }

    public String getCacheDir() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.lordezo.nabulsi/files/audio_cache";
    }

    /** The file's name without its folder. */
    public String getCachedLabel(String downloadURI) {
        return new File(getCachedFilename(downloadURI)).getName();
    }

    /** The URI's item, added when missing; null in a map of no capacity. */
    private CacheItem item(String downloadURI) {
        CacheItem item = items.get(downloadURI);
        // Adding the item may evict older items at once.
        if (item == null && capacity > 0) put(downloadURI, item = new CacheItem());
        return item;
    }

    private void put(String downloadURI, CacheItem item) {
        items.put(downloadURI, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // With capacity 2 holding A then B, reading A makes the order B, A, and adding C then
        // drops B. The new item is last, so it is evicted only when the capacity is 0.
        while (items.size() > capacity) {
            final Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            // Items never downloaded are dropped without deleting any file.
            if (!dropped.getValue().cached) continue;
            final String path = getCachedFilename(dropped.getValue().fileName);
            // Once the task reports back, the listener hears the dropped URI, the path and whether
            // the delete succeeded.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    if (deleteListener != null) deleteListener.onDeleted(dropped.getKey(), path, deleted);
                }
            }).execute(path);
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Synchronized so no other method changes the items while they are written.
        out.defaultWriteObject();
    }
}
