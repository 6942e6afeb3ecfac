/*
 * Saves a registered cache map as a background job. onStartCommand first puts the service in the
 * foreground; onHandleIntent then looks up the map that AudioCacheService holds under the FILENAME
 * extra, writes it and broadcasts the result locally. write and startForeground are static so that
 * AudioCacheUpdater reuses them.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered under a file name to that app-private file and reports SAVED
 * or ERROR. Started as a foreground service, it shows a notification of its own while it works.
 */
public class AudioCacheSaver extends IntentService {

    /** Apart from AudioCacheService's download notification, so stopping this one leaves that. */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map through a temporary file, so a failed write leaves the old file whole. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The map is serialized to the name plus ".tmp" first, and the stream is closed before the
        // rename.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE))) {
            out.writeObject(map);
        }
        // Only a successful rename replaces the saved file; a failed rename is raised as an
        // IOException.
        if (!context.getFileStreamPath(filename + ".tmp").renameTo(context.getFileStreamPath(filename)))
            throw new IOException("cannot replace " + filename);
    }

    /** Puts a started cache service in the foreground, as startForegroundService requires. */
    static void startForeground(Service service) {
        // From Android O on, a notification needs its channel, and creating the same channel again
        // on every start is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) service.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued for the worker, so the foreground call comes at
        // once on every start.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A file name with no registered map is reported as ERROR, just like a failed write.
            if (map == null) throw new IOException("no cache map " + filename);
            write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in SAVED or ERROR and the file name goes along with it, so receivers can
        // match the result to their request.
        Intent broadcast = new Intent("com.lordezo.nabulsi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lordezo.nabulsi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
