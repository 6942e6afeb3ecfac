/*
 * Stands in for the Android system around the app's services. Start requests the app makes are
 * queued by the shadow application and turned into onStartCommand calls by deliver. Bind requests
 * are answered with binders taken from the same cached service instances. runUntil drives all of
 * this by alternating delivery with draining the main looper. await builds on it to take matching
 * broadcasts out of received one at a time.
 */
package com.lordezo.nabulsi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The system's part for the app under Robolectric: runs the services the app starts (one instance
 * per class), hands bound clients the service's binder, and records the local broadcasts of the
 * given actions as a screen's receiver gets them. Make it before the app's first broadcast.
 */
final class Host extends BroadcastReceiver {

    interface Condition {
        boolean holds();
    }

    /**
     * Holds broadcasts in arrival order. await removes the one it returns, so the same broadcast
     * is never matched twice.
     */
    final List<Intent> received = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers are keyed by class name because start intents carry only the component's class
     * name. Keyed this way, a start reaches the very instance that service() created or bound.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented once per delivered start, so every onStartCommand gets a distinct, rising start
     * id, counted across all services together.
     */
    private int startId;

    Host(String... actions) {
        try { // the support library's broadcast singleton outlives the test's application: start a new one
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The running instance of the service, created when there is none. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // Creating the controller runs onCreate only once. Later calls reuse it, so state held by
        // a service carries over between its starts and binds within one Host.
        if (controller == null) services.put(type.getName(), controller = Robolectric.buildService(type).create());
        return type.cast(controller.get());
    }

    /** Binds with these actions to the service get its binder. */
    void bindable(Class<? extends Service> type, String... actions) {
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            // Each action gets its own registration, so a bind with a matching intent for one of
            // these actions receives this binder. The service is created here if it is not yet
            // running.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service(type).onBind(intent));
        }
    }

    /** Delivers the start requests the app made since the last call. */
    void deliver() {
        // Looping until the queue is empty also delivers starts that services make while handling
        // earlier starts in the same pass.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs the app (started services, the main looper) until the condition holds, 10 s at most. */
    void runUntil(Condition condition) {
        // The deadline is wall-clock time and is checked only after the condition. A condition
        // that holds on the last pass therefore still succeeds, and the failure message lists
        // every broadcast not yet taken.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            if (System.currentTimeMillis() > end) fail("timed out; broadcasts: " + received);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the app until a broadcast whose action ends with this one arrives, and takes it. */
    Intent await(final String action) {
        // A one-element array lets the anonymous Condition hand its match back. The scan stops at
        // the first match, which is the oldest, and removes only that one.
        final Intent[] found = new Intent[1];
        runUntil(new Condition() {
            @Override
            public boolean holds() {
                for (int i = 0; i < received.size() && found[0] == null; i++)
                    if (received.get(i).getAction().endsWith(action)) found[0] = received.remove(i);
                return found[0] != null;
            }
        });
        return found[0];
    }
}
