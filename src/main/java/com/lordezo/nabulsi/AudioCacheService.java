/*
 * Keeps audio cache maps in memory, each map tied to one cache file name and listing download URIs
 * with their local files and states. The service starts other services to do the work and learns
 * of their results through in-process local broadcasts: AudioCacheLoader reads a file,
 * AudioCacheSaver writes it, FileDownloader fetches audio, and AudioCacheUpdater records a
 * finished download in a cache file other than the selected one. Four inner receivers turn those
 * results into state changes and re-broadcast them under the service's own AudioCache actions.
 * Shared state ties it together: a static registry of maps by file name, the map in use with its
 * file name, markers for the load and save in flight, change and save timestamps that decide
 * whether a save is due, and a pending set with a counter that decides when the foreground
 * notification ends. onCreate must run before any request, and onDestroy saves unsaved changes
 * before it drops the map.
 */
package com.lordezo.nabulsi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients either start the service with an AudioCache action intent, handled in onStartCommand, or
 * bind to it and call the AudioCacheListener methods directly. Both routes act on the same map
 * held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private StatusListener listener;
    /**
     * Static registry of maps by cache file name, created by the first putCacheMap call. Because
     * it is static, it outlives any single service instance. A map is registered here before a
     * saver is started, so the saver's intent only has to carry the file name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file whose map is in use. It stays empty until selectFile picks a file,
     * and while it is empty, saveIfChanged and SAVE_CACHE without a name do nothing, because
     * startSaver ignores empty names.
     */
    private String currentFilename = "";
    /**
     * Name of the file being saved, or empty. startSaver refuses a second save of the same name,
     * and the saver receiver accepts results only for this name. Because only one name is held,
     * starting a save of B while A is still saving means A's result is later ignored.
     */
    private String savingFilename;
    /**
     * Name of the file the loader is reading, or empty. loadFile uses it to skip a repeated
     * request for the same file, and the loader receiver uses it to match CANCELLED,
     * FILE_NOT_FOUND and ERROR results.
     */
    private String loadingFilename;
    /**
     * A file name waiting to be loaded once the running save ends. Each saver result loads it and
     * then clears it, and loadFile also clears it when it starts that file directly.
     */
    private String queuedFilename = "";
    /**
     * Set on a successful save to the saver's start time, not to the completion time, so any
     * change stamped while the save ran stays newer than the save.
     */
    private long lastSaveTime;
    private long saverStartTime;
    /**
     * Stamped by each status change and by each completed load or merge. hasChangedSinceSave
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs of downloads that have been requested or seen starting and have no result yet. Set to
     * null whenever it becomes empty, so every reader must allow for null, as isPendingDownload
     * does.
     */
    private Set <String> pendingDownloads;
    /**
     * Counts calls to startForegroundNotification that have not yet been matched by a download
     * result. When it reaches zero the service saves any changes and leaves the foreground. It is
     * clamped at zero because a download first seen through a DOWNLOADING broadcast is marked
     * pending without this counter being raised.
     */
    private int activeDownloads;

    /**
     * Capacity handed to every AudioCacheMap this service creates, so all maps made here share one
     * size.
     */
    static int getCacheCapacity() {

        return 1024;

    }

    /**
     * Every download calls this once, and every call reuses the same notification id. Several
     * downloads therefore share one notification while the counter records how many of them are
     * still running.
     */
    private void startForegroundNotification(Notification notification) {

        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

    }

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, since a
     * ConcurrentHashMap cannot hold null values. The map is created lazily, the first time a map
     * is stored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0) {

            if (caches == null) {

                caches = new ConcurrentHashMap <>();

            }

            if (caches != null) {

                if (cacheMap != null) {

                    caches.put(filename, cacheMap);

                } else {

                    caches.remove(filename);

                }

            }

        }

    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name. selectCache treats that null as a request to create a map and
     * load it from its file.
     */
    public static AudioCacheMap getCacheMap(String filename) {

    	AudioCacheMap ret=null;

        if (filename != null && filename.length() > 0) {

            if (caches != null) {

                ret = caches.get(filename);

            }

        }

        return ret;

    }

    /**
     * Stores a per-file flag in this service's private preferences. Only true is ever written
     * here, so once a file is marked, mergeAndDelete skips it from then on, both after a
     * successful merge and after the loader reported the file missing.
     */
    private static void markNotFound(Context ctx, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {

                    edit.putBoolean("notfound_" + filename, true);
                    // apply writes to disk asynchronously, but later reads in the same process
                    // already see the new value.
                    edit.apply();

                }

            }

        }

    }

    /**
     * Reads the flag written by markNotFound. It is false for a null or empty name and for any
     * file that was never marked.
     */
    private static boolean isNotFound(Context ctx, String filename) {

        boolean notFound=false;

        if (filename != null && filename.length() > 0) {

            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {

                notFound = prefs.getBoolean("notfound_" + filename, false);

            }

        }

        return notFound;

    }

    /**
     * Does nothing when the name is empty, the map is null, or that same name is already being
     * saved. The start time recorded here becomes lastSaveTime once SAVED arrives. The saver is
     * started as a foreground service, so the save can proceed even when the app is in the
     * background.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {

        if (filename != null && filename.length() > 0 &&
                cacheMap != null && !filename.equals(savingFilename)) {

            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // The map is registered before the saver starts, because the intent carries only the
            // file name.
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.lordezo.nabulsi.extra.FILENAME", filename);
            savingFilename = filename;
            saverStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);

        }

    }

    /**
     * Switches the map in use to the one for filename. If no map is registered under that name, an
     * empty map is created, registered and used at once, and its file is loaded in the background.
     * If a map is registered, its listeners are pointed at this service, the current map is merged
     * into it when save is true, and it becomes the map in use. currentFilename is updated last,
     * in both cases.
     */
    private void selectCache (String filename, boolean save) {

        AudioCacheMap cachedMap = getCacheMap(filename);

        if (cachedMap == null) {

            // The map that was in use is replaced here without being merged. Callers that need its
            // contents kept must save or merge it first, as selectFile does by saving before a
            // switch.
            cache = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            // The load result comes back as LOADED, and that handler calls selectCache again with
            // save set to true, which merges in whatever was recorded in this placeholder map
            // meanwhile.
            loadFile(filename);

        } else {

            // A registered map may have been created elsewhere or by an earlier instance of the
            // service, so its callbacks are re-bound to this instance before the map is used.
            cachedMap.deleteListener = mapDeleteListener;
            cachedMap.statusListener = statusListener;

            // No merge is done when the registered map is already the one in use, since merging a
            // map with itself would gain nothing.
            if (save && cache != null && cachedMap != cache) {

                cachedMap.mergeWith(cache);

            }

            cache = cachedMap;

        }

        currentFilename = filename;

    }

    /**
     * Must stay declared above cache, because field initializers run in textual order and cache's
     * initializer passes this listener. A failed delete is reported as an error broadcast keyed by
     * the URI.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = (uri, filename, deleted) -> {

        if (deleted) {

            broadcastDeleted(uri, filename);

        } else {

            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));

        }

    };

    /**
     * Starts without a status listener, because statusListener is declared below it. onCreate
     * attaches that listener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);

    /**
     * Runs on every status change the map reports. It stamps the change time so the next
     * saveIfChanged writes the map, broadcasts the new status by enum name together with its URI,
     * and then informs the listener field if one is set.
     */
    private StatusListener statusListener = (filename, status) -> {

        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.STATUS", status.name());
        intent.putExtra("com.lordezo.nabulsi.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);

        if (listener != null) {

            listener.cacheChanged(filename, status);

        }

    };

	/**
	 * Ignores a null or empty name and a repeat request for the file already loading.
	 * loadingFilename is cleared again by the loader receiver, so the same file can only be
	 * requested again after a result for it has arrived.
	 */
	final void loadFile(String filename) {

	    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {

            Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.lordezo.nabulsi.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);

            if (filename.equals(queuedFilename)) {

                queuedFilename = "";

            }

        }

    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save's start (both 1000,
     * say) counts as saved. Both start at 0, so nothing is saved before the first status
     * change.
     */
    private boolean hasChangedSinceSave() {

	    return (lastChangeTime > lastSaveTime);

    }

    /**
     * Saves the map in use under currentFilename only when a change is newer than the last save.
     * Download results call this once no downloads remain, and onDestroy calls it before the map
     * is dropped.
     */
    private void saveIfChanged() {

        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);

        }

    }

    /**
     * The parameter hides the field of the same name, so the name sent is the one passed in, which
     * may differ from the file currently selected.
     */
    void broadcastLoaded(String currentFilename) {
		Intent intent = new Intent();
		intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.FILENAME", currentFilename);
        localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Sent when a download is refused because the file already exists. Listeners get the URI and
     * the existing local path under the same extras a finished download uses.
     */
    private void broadcastAlreadyInCache(String downloadURI, String filename) {

        Intent intent = new Intent();
        intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", downloadURI);
        intent.putExtra("com.lordezo.nabulsi.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

	void broadcastCancelled(String currentFilename) {
		Intent intent = new Intent();
		intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.FILENAME", currentFilename);
        localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error with an empty FILE extra and no message, used when the failing component
	 * supplied no text.
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
	}

    void broadcastDeleted(String downloadURI, String filename) {

        Intent intent = new Intent();
        intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", downloadURI);
        intent.putExtra("com.lordezo.nabulsi.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Shares the ERROR action with broadcastError. Callers in this class pass a download URI as
     * the first argument, so the FILE extra carries whatever key the caller supplied.
     */
    void broadcastErrorMessage(String currentFilename, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lordezo.nabulsi.extra.FILE", currentFilename);
        localBroadcastManager.sendBroadcast(intent);
	}

    void broadcastDownloaded(String downloadURI, String filename) {

        Intent intent = new Intent();
        intent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", downloadURI);
        intent.putExtra("com.lordezo.nabulsi.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Registers the map in use under its current name and then starts a save, without checking for
     * changes. selectFile uses this so that leaving a file always writes it first.
     */
    private void saveCurrentCache() {

        putCacheMap(currentFilename, cache);
        saveCache(currentFilename);

    }

    /**
     * Always saves the map in use, whatever name is given. A SAVE_CACHE request naming another
     * file therefore writes the current entries under that name.
     */
    private void saveCache(String filename) {

	    startSaver(filename, cache);

    }

    /**
     * Prepares the notification channel, makes sure a usable map with a status listener exists,
     * and registers the four receivers for results of the helper services. Each receiver is
     * registered only while its field is null, so a second call does not register it twice.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(AudioCacheService.this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id used here must match the one passed
        // to the builder in getNotificationBuilder, or download notifications would have no
        // channel on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // A map left null or set to the shared EMPTY instance is replaced with a fresh one, so
        // status changes and downloads always write into a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {

            cache = new AudioCacheMap(getCacheCapacity(), mapDeleteListener);

        }

        // Attached here rather than in cache's initializer, because statusListener is declared
        // after cache.
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {

            IntentFilter downloaderFilter =
                    new IntentFilter("com.lordezo.nabulsi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lordezo.nabulsi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lordezo.nabulsi.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lordezo.nabulsi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lordezo.nabulsi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {

                localBroadcastManager.registerReceiver(downloaderReceiver,
                        downloaderFilter);

            }

        }

        if (saverReceiver == null) {

            IntentFilter saverFilter =
                    new IntentFilter("com.lordezo.nabulsi.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lordezo.nabulsi.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lordezo.nabulsi.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver,
                        saverFilter);
                // The in-flight markers are reset to empty only here and in onDestroy, so a new
                // receiver starts with no load or save considered to be running.
                savingFilename = "";

            }

        }

        if (loaderReceiver == null) {

            IntentFilter loaderFilter =
                    new IntentFilter("com.lordezo.nabulsi.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lordezo.nabulsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lordezo.nabulsi.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lordezo.nabulsi.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver,
                        loaderFilter);
                loadingFilename = "";

            }

        }

        if (updaterReceiver == null) {

            IntentFilter updaterFilter =
                    new IntentFilter("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {

                localBroadcastManager.registerReceiver(updaterReceiver,
                        updaterFilter);

            }

        }

    }

    /**
     * Every bind returns a new LocalBinder that wraps this same instance, so every bound client
     * works on the same map and state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(AudioCacheService.this);
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();

    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent){

        return true;

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

    }

	/**
	 * Dispatches on the intent's action. SAVE_CACHE and LOAD_CACHE fall back to the selected file
	 * when no name is given, and do nothing when neither is available. DOWNLOAD and DELETE pass
	 * their extras to the public methods that bound clients also call. SET_ITEM and START only
	 * keep the service running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.lordezo.nabulsi.AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals("com.lordezo.nabulsi.AudioCache.action.SAVE_CACHE")) {
			String saveFilename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");

            if ((saveFilename == null || saveFilename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {

                saveFilename = currentFilename;

            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.lordezo.nabulsi.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save happens only when a status change is newer than
            // the last completed save. Without it, the save runs even if nothing changed.
            if (!onlyIfChanged || hasChangedSinceSave()) {

                saveCache(saveFilename);

            }
		} else if (action.equals("com.lordezo.nabulsi.AudioCache.action.LOAD_CACHE")) {
			String loadFilename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");

            if ((loadFilename == null || loadFilename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {

                loadFilename = currentFilename;

            }

            loadFile(loadFilename);

		} else if (action.equals("com.lordezo.nabulsi.AudioCache.action.SET_ITEM")) {

            // not handled

		} else if (action.equals("com.lordezo.nabulsi.AudioCache.action.DOWNLOAD")) {

            String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lordezo.nabulsi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lordezo.nabulsi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT");
            // The result is discarded here. A request for a URI already pending returns early and
            // starts nothing new.
            downloadFile(downloadURI, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.lordezo.nabulsi.AudioCache.action.DELETE")) {

            String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.FROM_URI");
            deleteCached(downloadURI);

        }

		// If the system kills the service, it is not restarted until a new start request arrives.
		return START_NOT_STICKY;

	}

	/**
	 * The receivers are unregistered first, so no late result can touch the map after it is
	 * dropped. Then unsaved changes are written, and finally the map is detached from this
	 * instance.
	 */
	@Override
	public void onDestroy() {

        if (downloaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;

        }

        if (saverReceiver != null) {

            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";

        }

        if (loaderReceiver != null) {

            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";

        }

        if (updaterReceiver != null) {

            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;

        }

        // The saver's result for this save is not seen here, since the saver receiver has just
        // been unregistered.
        saveIfChanged();

        // The map may live on in the static registry, so its listeners are cleared to stop it
        // calling back into a destroyed service.
        if (cache != null) {

            cache.statusListener = null;
            cache.deleteListener = null;

        }

        // After this line, every public accessor takes its fallback branch, because each one
        // checks cache for null.
        cache = null;

		super.onDestroy();

	}

    /**
     * Built once and then reused. Callers change its text and progress before each build, so every
     * notification reflects the latest values. Only-alert-once keeps progress updates from
     * sounding again, and ongoing keeps the user from dismissing it while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder () {

        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }

        return notificationBuilder;

    }

    /**
     * These four setters pass straight through to the map in use and do nothing after onDestroy,
     * when cache is null.
     */
    public void setCacheProgress(String downloadURI, int progress) {

        if (cache != null) {

            cache.setCacheProgress(downloadURI, progress);

        }

    }

    public void setCacheProgressState(String downloadURI, int progress, CacheItem.CacheState state) {

        if (cache != null) {

            cache.setCacheProgressState(downloadURI, progress, state);

        }

    }

    public void setCacheState(String downloadURI, CacheItem.CacheState state) {

        if (cache != null) {

            cache.setCacheState(downloadURI, state);

        }

    }

    public void setCacheDownloaded(String downloadURI, boolean downloaded) {

        if (cache != null) {

            cache.setCacheDownloaded(downloadURI, downloaded);

        }

    }

    /**
     * Only a URI whose state is QUEUED or DOWNLOADING gets a cancel request, because other states
     * have no download to stop. The request goes to FileDownloader, and any CANCELLED broadcast it
     * sends back is handled by FileDownloaderReceiver, which updates the state and the counters.
     */
    public void cancelDownload(String downloadURI) {

        if (cache != null && downloadURI != null && downloadURI.length() > 0) {

            CacheItem.CacheState prevStatus = cache.getCacheState(downloadURI);

            if (prevStatus == CacheItem.CacheState.QUEUED ||
                    prevStatus == CacheItem.CacheState.DOWNLOADING) {

                final Context appContext = getApplicationContext();
                // The current cache file name travels with the request, which lets the result be
                // matched to the selected file when it arrives.
                Intent intent = new Intent("com.lordezo.nabulsi.FileDownloader.action.CANCEL", null, appContext, FileDownloader.class);
                intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", downloadURI);
                intent.putExtra("com.lordezo.nabulsi.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lordezo.nabulsi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);

            }

        }

    }

    /**
     * Returns true when caching is allowed and the URI is flagged as downloaded. True means a
     * delete was started or the entry was reset, not that the file is already gone, since deletion
     * runs in the background and reports its outcome by broadcast. An empty stored filename still
     * returns true while changing nothing.
     */
    public boolean deleteCached(String downloadURI) {

	    boolean result=false;

        if (cache != null && downloadURI != null && downloadURI.length() > 0) {

            boolean allowDelete = CacheSettings.isCacheAllowed();
            // The same setting that allows downloads also gates deletes. When it is off, nothing
            // changes and false is returned.
            if (allowDelete && (cache.isCacheDownloaded(downloadURI))) {

                final String filename = cache.getCachedFilename(downloadURI);

                if (filename != null && filename.length() > 0) {

                    File f = new File(filename);

                    if (f.exists()) {

                        // delete file in background, remove from cache after delete confirmation;
                        // the map is kept, as the service may end before the delete does
                        final AudioCacheMap deleteFrom = cache;
                        new FileDeleteTask(deleted -> {
                            if (deleted) {

                                deleteFrom.setCacheDownloaded(downloadURI, false);
                                deleteFrom.setCacheState(downloadURI, CacheItem.CacheState.READY);

                                broadcastDeleted(downloadURI, filename);

                            } else {

                                broadcastErrorMessage(downloadURI, getString(R.string.unable_to_delete_file, filename));

                            }
                        }).execute(filename);

                    } else {

                        // there is no file so remove from cache directly

	                    cache.setCacheDownloaded(downloadURI, false);
	                    // This direct path resets the entry without sending any broadcast, unlike
	                    // the background delete, which broadcasts either DELETED or an error.
	                    cache.setCacheState(downloadURI, CacheItem.CacheState.READY);

                    }

                }

                // Set after all the branches, so it is true even when the stored filename was
                // empty and nothing was changed.
                result=true;

            }

        }

        return result;

    }

    /**
     * Never replaces an existing file and never requests autoplay. The file is fetched only when
     * it is not already downloaded and present on disk.
     */
    public boolean downloadIfAbsent(String downloadURI) {

        return downloadFile(downloadURI, false, false, null);

    }

    /**
     * A URI that is already pending returns true at once without a second request. Otherwise the
     * foreground notification starts with the request, which its result ends. True means a download
     * was requested or the file is already on disk.
     */
    public boolean downloadFile(String downloadURI, boolean allowReplace,
                                boolean autoplay, PendingIntent autoplayIntent) {

        // Checked before any other test, so a pending URI returns true even when caching has since
        // been turned off.
        if (isPendingDownload(downloadURI)) {

            // no need to proceed as already queued
            return true;
        }

        boolean result=false;

        if (cache != null && downloadURI != null && downloadURI.length() > 0) {

            boolean skipIfExists = !allowReplace;

            if (skipIfExists) {

                // The downloaded flag alone is not enough: if the flag is set but the file has
                // vanished, the code falls through and downloads it again.
                if (cache.isCacheDownloaded(downloadURI)) {

                    String cachedFilename = cache.getCachedFilename(downloadURI);
                    File cachedFile = new File(cachedFilename);

                    if (cachedFile.exists()) {

                        // already cached and replacing is not allowed, so only reset the state
                        cache.setCacheState(downloadURI, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(downloadURI, cachedFilename);
                        return true;

                    }

                }

            }

            // When caching is turned off, no download is requested and false is returned. This
            // holds even when the URI is not yet in the map.
            boolean allowDownloading = CacheSettings.isCacheAllowed();

            if (allowDownloading) {

                // Setting QUEUED fires the status listener, which stamps a change, so the new
                // entry is saved once all downloads have ended.
                cache.setCacheState(downloadURI, CacheItem.CacheState.QUEUED);
                new File(cache.getCacheDir()).mkdirs();
                // The target filename is created and stored before the intent is built, because
                // TO_PATH reads it back from the map. The directory is created first, so the
                // downloader has somewhere to write.
                String filename = cache.createCacheFilename(downloadURI);
                cache.putCacheFilename(downloadURI, filename);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", downloadURI);
                intent.putExtra("com.lordezo.nabulsi.extra.TO_PATH", cache.getCachedFilename(downloadURI));
                intent.putExtra("com.lordezo.nabulsi.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.lordezo.nabulsi.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lordezo.nabulsi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.lordezo.nabulsi.extra.OVERWRITE", false);
                // Passed to the downloader as a list of types to reject, here only text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lordezo.nabulsi.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The notification and the counter are raised before the downloader starts, so the
                // count already covers this download when its result arrives. One call here is
                // matched by one decrement in whichever receiver handles the result.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);
                // Marked pending only after the request is sent, so a repeat call for the same URI
                // returns early at the top of this method.
                addPendingDownload(downloadURI);
                result=true;

            }

        }

        return result;

    }

    /**
     * Creates the set on first use, since the receivers null it whenever it becomes empty. Adding
     * a URI that is already present changes nothing.
     */
    private void addPendingDownload(String downloadURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(downloadURI);
    }

    /**
     * False for a null URI and while no download is pending, so callers never need to check the
     * set for null themselves.
     */
    boolean isPendingDownload(String downloadURI) {
        return (pendingDownloads != null && downloadURI != null && pendingDownloads.contains(downloadURI));
    }

    /**
     * Ignores an empty name and the file that is already selected. A null name would fail at the
     * first check. With a file already selected, that file is saved before the switch, and its map
     * is not merged into the new one. With none selected, the map used so far is merged into the
     * new file's map when one is registered.
     */
    @Override
    public void selectFile(String filename) {

        if (filename.length() > 0) {

            if (cache != null) {

                if (!filename.equals(currentFilename)) {

                    if (currentFilename != null && currentFilename.length() > 0) {

                        saveCurrentCache();
                        selectCache(filename, false);

                    } else {

                        selectCache(filename, true);

                    }

                }

            } else {

                // After onDestroy the map is null, so there is nothing to save or merge, and the
                // file is simply selected.
                selectCache(filename, false);

            }

        }

    }

    /**
     * Falls back to CacheItem's null copy rather than returning null. The other accessors below
     * likewise fall back to false or an empty string once the map is gone.
     */
    @Override
    public CacheItem getCacheItem(String downloadURI) {

        if (cache != null) {

            return cache.getCacheItem(downloadURI);

        }

        return CacheItem.getNullCopy();

    }

    /**
     * Asks whether the map holds an entry for the URI, while isCacheSaved asks whether that entry
     * is flagged as downloaded.
     */
    @Override
    public boolean isCacheLoaded(String downloadURI) {

        if (cache != null) {

            return cache.containsCacheItem(downloadURI);

        }

        return false;

    }

    @Override
    public boolean isCacheSaved(String downloadURI) {

        if (cache != null) {

            return cache.isCacheDownloaded(downloadURI);

        }

        return false;

    }

    @Override
    public String getCachedPath(String downloadURI) {

        if (cache != null) {

            return cache.getCachedFilename(downloadURI);

        }

        return "";

    }

    @Override
    public String getCacheDirectory() {

        if (cache != null) {

            return cache.getCacheDir();

        }

        return "";

    }

    /**
     * Despite its name, this returns the map's label for the URI, not the path that getCachedPath
     * returns.
     */
    public String getCachedFileName(String downloadURI) {

        if (cache != null) {

            return cache.getCachedLabel(downloadURI);

        }

        return "";

    }

    /**
     * Asks the loader to read another cache file so that LOADED can fold it into the map in use
     * and then delete it. Files already marked, and the selected file itself, are skipped.
     * loadingFilename is not set here, so this request neither blocks nor is blocked by a normal
     * load.
     */
    @Override
    public void mergeAndDelete(String filename) {

        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {

            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.lordezo.nabulsi.extra.FILENAME", filename);
            intent.putExtra("com.lordezo.nabulsi.extra.MERGE_AND_DELETE", true);
            startService(intent);

        }

    }

    /**
     * Handles the results of AudioCacheUpdater, which records downloads made for a cache file that
     * is not selected. On SAVED it fires the autoplay callback, which FileDownloaderReceiver held
     * back for those downloads, and it settles the pending set and the counter for a URI still
     * pending. CANCELLED and ERROR only settle a pending URI and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.KEY");

                if (downloadURI != null && downloadURI.length() > 0) {

                    String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lordezo.nabulsi.extra.AUTOPLAY", false);

                    if (autoplay) {

                        PendingIntent autoplayCallback = intent.getParcelableExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT");

                        if (autoplayCallback != null) {

                            try {
                                autoplayCallback.send();
                            } catch (PendingIntent.CanceledException e) {
                                // a cancelled callback is ignored
                            }

                        }

                    }

                    // A URI is still pending here only when the current map did not contain it,
                    // because otherwise FileDownloaderReceiver already removed it and lowered the
                    // count when DOWNLOADED arrived.
                    if (isPendingDownload(downloadURI)) {

                        pendingDownloads.remove(downloadURI);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(downloadURI, filename);

                        // count down the active downloads and leave the foreground
                        // state once all of them are finished

                        activeDownloads--;

                        // Example: two downloads give a count of 2. The first result lowers it to
                        // 1 and nothing else happens. The second lowers it to 0, which saves the
                        // map if it changed and removes the notification.
                        if (activeDownloads <= 0) {

                            activeDownloads = 0;
                            saveIfChanged();
                            // get rid of the no longer needed notification
                            stopForeground(true);

                        }

                    } else {

                        // A URI that is no longer pending is still announced, so listeners learn
                        // that the other cache file now records the download.
                        broadcastDownloaded(downloadURI, filename);

                    }

                }

            } else if ("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.KEY");

                // Only a download this service still holds as pending changes the counter, so a
                // repeated or unknown result cannot lower it.
                if (downloadURI != null && downloadURI.length() > 0 && isPendingDownload(downloadURI)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(downloadURI);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                    }

                    // count down the active downloads and leave the foreground
                    // state once all of them are finished

                    activeDownloads--;

                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        saveIfChanged();
                        // get rid of the no longer needed notification
                        stopForeground(true);

                    }


                }

            } else if ("com.lordezo.nabulsi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.KEY");

                if (downloadURI != null && downloadURI.length() > 0 && isPendingDownload(downloadURI)) {

                    if (pendingDownloads != null) {

                        pendingDownloads.remove(downloadURI);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                    }

                    // count down the active downloads and leave the foreground
                    // state once all of them are finished

                    activeDownloads--;

                    if (activeDownloads <= 0) {

                        activeDownloads = 0;
                        saveIfChanged();
                        // get rid of the no longer needed notification
                        stopForeground(true);

                    }

                }

            }

        }

    }

    /**
     * Handles FileDownloader broadcasts. A result is applied to the map in use when the download
     * was started for the selected file, or when the map already has an entry for the URI. A
     * finished download made for another file is then also passed to AudioCacheUpdater. cache is
     * not null while this runs, since onDestroy unregisters the receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache file that was selected when the download was requested with the
            // one selected now. After a switch, results of earlier downloads count as belonging to
            // another file.
            boolean currentCacheDownload = (filename != null && filename.equals(currentFilename));

            if ("com.lordezo.nabulsi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.FROM_URI");

                if (downloadURI != null && downloadURI.length() > 0) {

                    // For a download made for another file, the map in use is updated only if it
                    // happens to contain the same URI.
                    if (currentCacheDownload || (cache.containsCacheItem(downloadURI))) {

                        String savePath = intent.getStringExtra("com.lordezo.nabulsi.extra.TO_PATH");
                        cache.setCacheState(downloadURI, CacheItem.CacheState.DOWNLOADING);

                        // Also covers downloads started by other components, which become pending
                        // without raising the counter. The counter's clamp at zero absorbs their
                        // results.
                        addPendingDownload(downloadURI);

                        Intent bIntent = new Intent();
                        bIntent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.DOWNLOADING");
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        bIntent.putExtra("com.lordezo.nabulsi.extra.FROM_URI", downloadURI);
                        bIntent.putExtra("com.lordezo.nabulsi.extra.TO_PATH", savePath);
                        localBroadcastManager.sendBroadcast(bIntent);

                    }

                }

            }

            else if ("com.lordezo.nabulsi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.FROM_URI");

                if (downloadURI != null && downloadURI.length() > 0) {

                    if (currentCacheDownload || (cache.containsCacheItem(downloadURI))) {

                        String savePath = intent.getStringExtra("com.lordezo.nabulsi.extra.TO_PATH");

                        cache.setCacheDownloaded(downloadURI, true);
                        cache.setCacheState(downloadURI, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lordezo.nabulsi.extra.AUTOPLAY", false);

                        // A download of another cache file plays when AudioCacheUpdater has
                        // recorded it, below.
                        if (autoplay && currentCacheDownload) {

                            PendingIntent autoplayCallback = intent.getParcelableExtra("com.lordezo.nabulsi.extra.AUTOPLAY_INTENT");

                            if (autoplayCallback != null) {

                                try {
	                                autoplayCallback.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // a cancelled callback is ignored
                                }

                            }

                        }

                        // Must be computed before the URI is removed from the pending set below.
                        // Otherwise a pending download made for another file would not lower the
                        // counter.
                        boolean registerDownload = (currentCacheDownload || isPendingDownload(downloadURI));

                        if (pendingDownloads != null) {

                            pendingDownloads.remove(downloadURI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }

                        }

                        broadcastDownloaded(downloadURI, savePath);

                        if (registerDownload) {

                            // count down the active downloads and leave the foreground
                            // state once all of them are finished

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;
                                saveIfChanged();
                                // get rid of the no longer needed notification
                                stopForeground(true);

                            }

                        }

                    }

                    // Runs whether or not the map in use was updated above, because the other
                    // cache file must record the download too. Its SAVED result then reaches
                    // AudioCacheUpdaterReceiver.
                    if (!currentCacheDownload) {

                        String savePath = intent.getStringExtra("com.lordezo.nabulsi.extra.TO_PATH");

                        if (filename != null && filename.length() > 0 && downloadURI != null &&
                                downloadURI.length() > 0 && savePath != null && savePath.length() > 0) {

                            // All of the downloader's extras are copied, including the autoplay
                            // ones. The cache file name, key and path are then set explicitly
                            // under the extras the updater's receiver reads back.
                            Intent bIntent = new Intent("com.lordezo.nabulsi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                bIntent.putExtras(intent.getExtras());
                            }

                            bIntent.putExtra("com.lordezo.nabulsi.extra.AUDIO_CACHE_FILENAME", filename);
                            bIntent.putExtra("com.lordezo.nabulsi.extra.KEY", downloadURI);
                            bIntent.putExtra("com.lordezo.nabulsi.extra.PATH", savePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, bIntent);

                        }

                    }

                }

            }

            else if ("com.lordezo.nabulsi.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.FROM_URI");

                if (downloadURI != null && downloadURI.length() > 0) {

                    if (currentCacheDownload || (cache.containsCacheItem(downloadURI))) {

                        long bytes = intent.getLongExtra("com.lordezo.nabulsi.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lordezo.nabulsi.extra.TOTAL_BYTES", 0);
                        String savePath = intent.getStringExtra("com.lordezo.nabulsi.extra.TO_PATH");
                        String label = savePath;

                        if (label != null) {

                            // Shows only the last path segment. Example: "/files/cache/talk.mp3"
                            // becomes "talk.mp3". A backslash is searched only when there is no
                            // slash, and a path with neither separator is shown whole.
                            int fileSepIndex = label.lastIndexOf('/');
                            if (fileSepIndex < 0) {
                                fileSepIndex = label.lastIndexOf('\\');
                            }
                            if (fileSepIndex >= 0) {
                                label = label.substring(fileSepIndex + 1);
                            }

                        } else {

                            label = "";

                        }

                        // Byte counts are narrowed to int for the progress bar, so they must fit
                        // in an int to show correctly. With both counts missing, max and progress
                        // are both 0.
                        Notification tempNotification = getNotificationBuilder()
                                .setContentText(label)
                                .setProgress((int) totalBytes, (int) bytes, false)
                                .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, tempNotification);

                    }

                }

            }

            else if ("com.lordezo.nabulsi.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.FROM_URI");

                if (downloadURI != null && downloadURI.length() > 0) {

                    if (currentCacheDownload || (cache.containsCacheItem(downloadURI))) {

                        cache.setCacheState(downloadURI, CacheItem.CacheState.CANCELLED);

                        // A download made for the selected file lowers the counter even when it is
                        // not in the pending set, matching the one raise its request made in
                        // downloadFile.
                        boolean registerDownload = currentCacheDownload || isPendingDownload(downloadURI);

                        if (registerDownload) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(downloadURI);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }

                            }

                            // count down the active downloads and leave the foreground
                            // state once all of them are finished

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;
                                saveIfChanged();
                                // get rid of the no longer needed notification
                                stopForeground(true);

                            }

                        }

                    }

                }

            }

            else if ("com.lordezo.nabulsi.FileDownloader.broadcast.ERROR".equals(action)) {

                String downloadURI = intent.getStringExtra("com.lordezo.nabulsi.extra.FROM_URI");

                if (downloadURI != null && downloadURI.length() > 0) {

                    if (currentCacheDownload || (cache.containsCacheItem(downloadURI))) {

                        // The state is set before the broadcast, so listeners that read the map on
                        // receiving ERROR already see it.
                        cache.setCacheState(downloadURI, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.lordezo.nabulsi.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {

                            // The error broadcast is keyed by the download URI, and the
                            // downloader's message is passed on as is.
                            broadcastErrorMessage(downloadURI, errorMessage);

                        } else {

                            broadcastError();

                        }

                        boolean registerDownload = currentCacheDownload || isPendingDownload(downloadURI);

                        if (registerDownload) {

                            if (pendingDownloads != null) {

                                pendingDownloads.remove(downloadURI);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }

                            }

                            // count down the active downloads and leave the foreground
                            // state once all of them are finished

                            activeDownloads--;

                            if (activeDownloads <= 0) {

                                activeDownloads = 0;
                                saveIfChanged();
                                // get rid of the no longer needed notification
                                stopForeground(true);

                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Handles AudioCacheSaver results, but only for the file recorded in savingFilename, so
     * results for other names are ignored. All three outcomes clear the marker and then start the
     * queued load, if any. Only SAVED moves lastSaveTime, so after a cancel or an error the
     * changes are still due for the next saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lordezo.nabulsi.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // The save time is when the save started. Example: a change at 1000, a save
                    // started at 1005, another change at 1010 and SAVED at 1020. lastSaveTime
                    // becomes 1005, so the change at 1010 is still to be saved.
                    lastSaveTime = saverStartTime;

                    Intent bIntent = new Intent();
                    bIntent.setAction("com.lordezo.nabulsi.AudioCache.broadcast.SAVED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.lordezo.nabulsi.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(bIntent);

                    // Cleared so that startSaver accepts this same file again for the next save.
                    savingFilename = "";

                    // The queued load starts only after the save has finished, so the loader reads
                    // the file as just written.
                    if (queuedFilename != null && queuedFilename.length() > 0) {

                        loadFile(queuedFilename);
						queuedFilename = "";

                    }

                }

            } else if ("com.lordezo.nabulsi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {

						loadFile(queuedFilename);
						queuedFilename = "";

                    }

                }

            } else if ("com.lordezo.nabulsi.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Reported without the file name. The save time stays unchanged, so the
                    // unsaved changes are kept for a later try.
                    broadcastError();

                    savingFilename = "";

	                if (queuedFilename != null && queuedFilename.length() > 0) {

		                loadFile(queuedFilename);
		                queuedFilename = "";

	                }

                }

            }

        }

    }

	/**
	 * Handles AudioCacheLoader results. Normal loads are applied only when their file is still
	 * selected. Merge loads fold another file's map into the one in use and then delete that file.
	 * A merge whose file is missing is marked so it is never requested again, while a merge that
	 * fails with an error is left unmarked and can be tried again.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.lordezo.nabulsi.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");

                if (filename != null && filename.length() > 0) {

                    boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.nabulsi.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        boolean deleted=false;

                        // Merging the selected file into itself is refused, and the merge also
                        // needs the loader to have registered a map under that file's name.
                        // Otherwise nothing is deleted and no LOADED is broadcast.
                        if (filename.length() > 0 &&  !filename.equals(currentFilename)) {

                            AudioCacheMap cachedMap = getCacheMap(filename);

                            if (cachedMap != null) {

                                if (cachedMap != null) {

                                    cachedMap.deleteListener = mapDeleteListener;
                                    cachedMap.statusListener = statusListener;

                                    // The loaded map takes in the entries of the map in use and
                                    // then replaces it. It is registered under the selected file's
                                    // name, so the next save writes the combined entries there.
                                    if (cachedMap != cache && cache != null) {

                                        cachedMap.mergeWith(cache);

                                    }

                                    cache = cachedMap;
                                    putCacheMap(currentFilename, cache);

                                }

								// The merged file is looked up in the app's private files
								// directory and deleted there in the background. Its outcome is
								// deliberately ignored.
								File outFile = getFileStreamPath(filename);
								String cachePath = outFile.getAbsolutePath();
	                            if (outFile.exists()) {

                                    new FileDeleteTask(new NoOpDeleteCallback(AudioCacheService.this, cachePath))
                                            .execute(cachePath);

                                }

                                // Marked before the registry entry is removed, so mergeAndDelete
                                // will not request this file again even if the background delete
                                // fails.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && caches != null) {

                                    caches.remove(filename);

                                }

                                deleted=true;

                            }

                        }

                        if (deleted) {

                            // Stamped so that saveIfChanged treats the merged map as unsaved.
                            // Example: selected file "a", merged file "b": the map now holds b's
                            // entries plus a's, is registered as "a", and the next save writes it
                            // to "a".
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                        }

                    } else {

                        // A load that finishes after the user has switched to another file is
                        // dropped, so it cannot replace the map now in use.
                        if (filename.equals(currentFilename)) {

                            // Passing save as true merges the placeholder map that was in use
                            // while the file loaded into the registered map, when the two differ,
                            // so entries changed during the load are kept.
                            selectCache(filename, true);

                            if (filename.equals(queuedFilename)) {

                                queuedFilename = "";

                            }

                            // The loaded map is marked as changed, so the next saveIfChanged
                            // writes it back together with any merged entries.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                        }

                        // Either way this load has ended.
                        loadingFilename = "";

                    }

				}

			} else if ("com.lordezo.nabulsi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {

					broadcastCancelled(filename);

                    loadingFilename = "";

				}

			} else if ("com.lordezo.nabulsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.nabulsi.extra.MERGE_AND_DELETE", false);

                // A merge source that is missing is marked here so it is never requested again.
                // The check comes before the loadingFilename test, because merge loads never set
                // that marker.
                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

				} else if (filename != null && filename.equals(loadingFilename)) {

					broadcastError();

                    loadingFilename = "";

				}

			} else if ("com.lordezo.nabulsi.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.lordezo.nabulsi.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.lordezo.nabulsi.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without marking the file, so a later
                // mergeAndDelete call tries it again. Only the load recorded in loadingFilename is
                // reported and cleared.
                if (!mergeAndDelete) {

                    if (filename != null && filename.equals(loadingFilename)) {

                        broadcastError();

                        loadingFilename = "";

                    }

                }

            }

		}

	}

}
