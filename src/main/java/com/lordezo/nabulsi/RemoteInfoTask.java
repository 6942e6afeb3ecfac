/*
 * Builds a MediaMetadataRetriever in doInBackground and hands the resulting details, or null on
 * failure, to the dialog listener from onPostExecute.
 */
package com.lordezo.nabulsi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track, or of a file by its path.
 */
public final class RemoteInfoTask extends InfoLoaderTask<String, TrackDetails> {

    private final DialogListener listener;

    public RemoteInfoTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // http and https URIs use the overload that takes a header map, which is meant for
            // network sources; any other string is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://"))
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            else
                retriever.setDataSource(uris[0]);
            return TrackDetails.read(retriever);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackDetailsLoaded(details);
    }
}
