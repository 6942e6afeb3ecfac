package com.lordezo.nabulsi;

/**
 * A live stream's status as its SHOUTcast status page (/7.html) gives it:
 * current listeners, status, peak, maximum, unique listeners, bitrate and the song playing.
 */
public final class TrackInfo {

    /**
     * Every empty() caller gets this same object, so its public fields must not be written.
     */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners, status, peakListeners, maxListeners, uniqueListeners, bitrate;
    /**
     * Starts empty rather than null, so getSongTitle returns "" until the title is set within the
     * package.
     */
    String songTitle = "";

    /** The one instance that stands for "no status". */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
