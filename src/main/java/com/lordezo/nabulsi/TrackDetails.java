/*
 * Copies artist, album and year from a MediaMetadataRetriever into public string fields, falling
 * back to related tags when one is absent, and always releases the retriever.
 */
package com.lordezo.nabulsi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file's tags.
 */
public final class TrackDetails {

    public String artist, album, year;

    /** The tags of the retriever's file ("" for those it lacks); releases the retriever. */
    static TrackDetails read(MediaMetadataRetriever retriever) throws IOException {
        TrackDetails details = new TrackDetails();
        try {
            details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // A missing or empty artist tag falls back to the album-artist tag.
            if (details.artist.isEmpty()) details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (details.year.isEmpty()) {
                String date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
                // Without a year tag, the first four characters of the date tag are used, e.g.
                // 20190101 gives 2019; a shorter date is kept whole.
                details.year = date.length() >= 4 ? date.substring(0, 4) : date;
            }
        } finally {
            // The retriever is released even when extraction throws, so callers must not use it
            // afterwards.
            retriever.release();
        }
        return details;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
