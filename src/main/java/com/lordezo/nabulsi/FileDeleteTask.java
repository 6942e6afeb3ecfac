/*
 * Deletes the given paths on AsyncTask's background thread and hands one combined result to the
 * callback.
 */
package com.lordezo.nabulsi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether all are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file counts as gone if delete() succeeded or it no longer exists; one failure
            // makes the result false, but the loop still tries the rest. Example: a deleted and b
            // already missing give true.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // The callback is called without a null check, so the constructor must get a non-null one.
        callback.onDeleted(deleted);
    }
}
