/*
 * A single-method callback through which cache code reports each state change of an item.
 */
package com.lordezo.nabulsi;

/**
 * Told when a cache item's state changes; key is the item's download URI.
 */
public interface StatusListener {

    void cacheChanged(String key, CacheItem.CacheState status);
}
