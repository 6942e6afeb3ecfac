/*
 * An IntentService that queues download requests on its one worker thread, so each runs to its end
 * before the next starts. Cancel requests skip the queue: onStartCommand, on the main thread,
 * records a cancel time per URI in a concurrent map that the worker reads before and during each
 * download. Data goes into a .part file that is renamed to the target only when complete. Every
 * outcome is sent as a local broadcast whose action is the broadcast prefix plus the result name,
 * carrying the request's extras.
 */
package com.lordezo.nabulsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads remote files one at a time into the cache folder, reporting DOWNLOADING, PROGRESS and
 * then exactly one of DOWNLOADED, CANCELLED or ERROR; each result carries the request's extras.
 * CANCEL stops the running download of a URI, and skips its queued ones, requested before it.
 */
public class FileDownloader extends IntentService {

    /**
     * Every extra key is this prefix plus a name, so senders and receivers must use the same
     * strings.
     */
    private static final String EXTRA = "com.lordezo.nabulsi.extra.";
    private static final String BROADCAST = "com.lordezo.nabulsi.FileDownloader.broadcast.";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download does not flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** URI -> time of its last cancel request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.lordezo.nabulsi.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        // A CANCEL intent still enters the queue; onHandleIntent drops it because it carries an
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // Example: a cancel stamped 100 skips requests stamped 100 or earlier, while a request
        // stamped 101 runs. A request with no TIMESTAMP reads as 0.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so a receiver can match the result to its
        // request.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request.getAction() != null) return; // CANCEL, handled in onStartCommand
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        // An existing target counts as downloaded without touching the network unless OVERWRITE is
        // set.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        getExternalFilesDir(null);
        // Writing to a side file keeps a partial download from ever sitting at the target path.
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status other than 200 becomes an IOException and so an ERROR broadcast through
            // the catch below.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            String type = connection.getContentType();
            // Prefix match: an entry of text/html also rejects text/html; charset=utf-8.
            if (unacceptable != null && type != null)
                for (String mimeType : unacceptable)
                    if (type.startsWith(mimeType)) throw new IOException("unacceptable content type " + type);
            // getContentLength() gives -1 when the server sends no length, so TOTAL_BYTES may be
            // -1; lastProgress at 0 makes the first chunk report progress at once.
            long total = connection.getContentLength(), bytes = 0, lastProgress = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Cancellation is checked once per chunk of up to 8192 bytes; the part file is
                    // closed and deleted, and CANCELLED is sent instead of DOWNLOADED.
                    if (isCancelled(request)) {
                        out.close();
                        part.delete();
                        broadcast(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = System.currentTimeMillis();
                        // Counts go on a copy of the request, so the request itself keeps only its
                        // own extras for the final broadcast.
                        broadcast(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // The rename runs after try-with-resources has closed both streams, so the whole file
            // is flushed to disk first.
            if (!part.renameTo(file)) throw new IOException("cannot write " + file);
            broadcast(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any failure removes the part file and sends ERROR with a message; toString() stands
            // in when the exception has no message.
            part.delete();
            broadcast(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()), "ERROR");
        }
    }
}
