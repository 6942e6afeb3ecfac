/*
 * Lists the calls a screen makes on the download cache: choosing a cache file, asking about one
 * download URI's item, state and path, and merging a file by name.
 */
package com.lordezo.nabulsi;

/**
 * What the screens may ask of the download cache.
 */
public interface AudioCacheListener {

    void selectFile(String filename);

    CacheItem getCacheItem(String downloadURI);

    boolean isCacheLoaded(String downloadURI);

    boolean isCacheSaved(String downloadURI);

    String getCachedPath(String downloadURI);

    String getCacheDirectory();

    void mergeAndDelete(String filename);
}
