/*
 * Handles each set-sound request on the IntentService worker thread. It reads the item, asset
 * folder and sound type from the extras and refuses live streams. Otherwise it inserts a
 * media-store audio row flagged for that type, copies the track's bytes into it and makes that row
 * the system default. The open helper decides where the bytes come from. Whatever the outcome, one
 * local broadcast goes out, plus a toast posted to the main looper so it is shown from the UI
 * thread.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (bundled, cached or remote) into the media store's ringtone, notification or alarm folder
 * and makes it the system's default sound of that type; answers with RINGTONE_SET or ERROR and
 * tells the user.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action this service reads or sends is built from this prefix,
     * so callers must use the same string.
     */
    private static final String PREFIX = "com.lordezo.nabulsi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any value that is neither alarm nor notification is
        // treated as ringtone in every choice below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        // The broadcast starts as ERROR and becomes RINGTONE_SET only after the default is set, so
        // every early exit reports failure; the type extra tells receivers which request is being
        // answered.
        Intent result = new Intent(PREFIX + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        String message;
        if (item.type.isLiveStream()) {
            message = getString(R.string.unable_to_set_live_stream, typeName);
        } else try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The URI's last segment names the new entry and is also the basis of the MIME guess,
            // e.g. a URI ending in track1.wav gives the name track1.wav.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android Q the store places the file itself from the display name and relative
            // path; before that the absolute path under the public directory goes into DATA, and
            // its folder is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            // The row exists before any bytes are written; the stream opened on its URI is what
            // fills the file.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (InputStream in = open(item, folder); OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB blocks until the end of the stream, writing only the n bytes each
                // read returned.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            // This is reached only when the copy finished without an exception, so the default is
            // never pointed at an entry whose copy failed in this call.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            message = getString(R.string.sound_set, item.title, typeName);
            result.setAction(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            message = getString(R.string.unable_to_set_sound, typeName);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        // The message is copied into a final local so the anonymous Runnable can capture it.
        final String toast = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** The track's bytes: from the assets, the download cache, or the network. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset tracks are looked up under the playlist folder when one is given, e.g. folder a/b
        // and uri t.wav open a/b/t.wav; a null or empty folder uses the uri as is.
        if (item.isAsset()) return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
        // The next source is a finished download in the audio_cache.dat map, and the file is
        // checked on disk too, so a stale entry falls through to the network.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && cache.isCacheDownloaded(item.uri) && new File(cache.getCachedFilename(item.uri)).isFile())
            return new FileInputStream(cache.getCachedFilename(item.uri));
        return new URL(item.uri).openStream();
    }
}
