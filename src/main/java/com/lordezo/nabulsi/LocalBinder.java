/*
 * Binder holding only a weak reference, so a client that keeps the binder does not keep the
 * service alive; get() may return null once the service is collected.
 */
package com.lordezo.nabulsi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands its clients in this process: a weak reference to the service itself.
 */
public class LocalBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public LocalBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
