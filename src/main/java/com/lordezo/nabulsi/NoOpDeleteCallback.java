package com.lordezo.nabulsi;

/**
 * Used when a merged file is removed. The file is already flagged not found, so the result needs
 * no handling.
 */
final class NoOpDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String path;
    NoOpDeleteCallback(AudioCacheService s, String p) {

        service = s;
        path = p;

    }

    @Override
    public void onDeleted(boolean deleted) {

        // no need to react to complete merge delete

    }

}
