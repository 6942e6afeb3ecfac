/*
 * Serializable value record for one cached track, with a field-by-field copy for callers that must
 * not share an instance.
 */
package com.lordezo.nabulsi;

import java.io.Serializable;

/**
 * What the cache knows of one remote track: whether its file is downloaded, the file's name in the
 * cache folder, its state and the saved play position.
 */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /** Saved play position, in ms. */
    public int progress;

    /** A fresh item for a track the cache does not hold. */
    public static CacheItem getNullCopy() {
        // Defaults: not cached, empty file name, state NONE and progress 0.
        return new CacheItem();
    }

    CacheItem copy() {
        // All four fields are copied; String and enum values are immutable, so the copy shares
        // nothing that can change under the original.
        CacheItem copy = new CacheItem();
        copy.cached = cached;
        copy.fileName = fileName;
        copy.state = state;
        copy.progress = progress;
        return copy;
    }
}
