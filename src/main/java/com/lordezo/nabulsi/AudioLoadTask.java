/*
 * Fetches a stream server's status page in the background and turns it into a TrackInfo for a
 * listener. doInBackground records the url and, on any failure, an error code in fields that
 * onPostExecute then reads on the main thread. The listener always gets onTrackInfoLoaded. When
 * nothing was read, it first gets onError and then TrackInfo.empty().
 */
package com.lordezo.nabulsi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, /7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song".
 */
public final class AudioLoadTask extends InfoLoaderTask<String, TrackInfo> {

    /** Told the stream's status; on a failure first told the error (-1 no answer, -2 HTTP error, -3 not a status page). */
    public interface DownloadListener {
        void onTrackInfoLoaded(TrackInfo info);

        void onError(String url, int errorCode);
    }

    private final DownloadListener listener;
    private String url;
    private int errorCode;

    public AudioLoadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any answer other than 200 is reported as code -2 without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -2;
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reads to the end of the stream in 4 KB chunks.
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            }
            // Tags are stripped, so <body>12,1,40,100,30,128,Song, Artist</body> becomes a bare
            // line. The limit of 7 keeps the comma inside "Song, Artist" in the last field.
            String[] fields = body.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            if (fields.length != 7) {
                errorCode = -3;
                return null;
            }
            TrackInfo info = new TrackInfo();
            // A non-number among the first six fields throws NumberFormatException, reported as -3
            // like a wrong field count.
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            errorCode = -3;
        } catch (IOException e) {
            errorCode = -1;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) listener.onError(url, errorCode);
        listener.onTrackInfoLoaded(info != null ? info : TrackInfo.empty());
    }
}
