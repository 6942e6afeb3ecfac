/*
 * Runs on the IntentService worker thread, one intent at a time. The FILENAME extra names the
 * file, and the map read from it is registered with AudioCacheService. A local broadcast whose
 * action ends in the result then carries the file name and the MERGE_AND_DELETE flag back.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a cache file into an AudioCacheMap, registers it with AudioCacheService under the file's
 * name and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map saved in the app-private file. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(filename + " is not a cache map", e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lordezo.nabulsi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.nabulsi.extra.FILENAME", filename);
        // The flag is echoed unchanged, defaulting to false, so the receiver knows what to do with
        // the loaded map.
        broadcast.putExtra("com.lordezo.nabulsi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lordezo.nabulsi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
