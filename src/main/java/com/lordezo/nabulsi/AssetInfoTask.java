/*
 * Reads the artist, album and year tags of an asset track in the background, and hands the result
 * to a DialogListener, or null on any failure.
 */
package com.lordezo.nabulsi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public final class AssetInfoTask extends InfoLoaderTask<AssetFileDescriptor, TrackDetails> {

    private final DialogListener listener;

    public AssetInfoTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; try-with-resources closes it even when reading fails.
        try (AssetFileDescriptor file = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length limit the read to the asset's own bytes within the descriptor's
            // file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
