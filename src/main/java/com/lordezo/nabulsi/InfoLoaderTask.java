package com.lordezo.nabulsi;

import android.os.AsyncTask;

/**
 * A background load of a track's info, which a screen keeps so it can cancel it.
 */
public abstract class InfoLoaderTask<P, R> extends AsyncTask<P, Void, R> {
}
