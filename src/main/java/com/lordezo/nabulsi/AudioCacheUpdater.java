/*
 * Marks one download, named by the KEY extra, as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME, then writes that file and broadcasts the result locally. The map comes
 * from AudioCacheService when it is registered there, otherwise from the file, and otherwise it is
 * a new empty one.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the selected one, and reports SAVED with
 * the download's extras, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lordezo.nabulsi.extra.KEY");
        Intent broadcast = new Intent("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map at the service's capacity, with no delete
                    // listener.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // putCacheFilename adds the item when it is missing, so the two calls after it find
            // it.
            map.putCacheFilename(key, intent.getStringExtra("com.lordezo.nabulsi.extra.PATH"));
            map.setCacheDownloaded(key, true);
            map.setCacheState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            // SAVED carries all of the download intent's extras, while ERROR below carries only
            // the key.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra("com.lordezo.nabulsi.extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
