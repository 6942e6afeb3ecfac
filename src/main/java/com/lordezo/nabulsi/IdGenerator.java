/*
 * Process-wide counter starting at 1; getAndIncrement gives distinct ids even when threads call it
 * at once.
 */
package com.lordezo.nabulsi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents, so that none replaces another's extras.
 */
final class IdGenerator {

    private static final AtomicInteger next = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int nextId() {
        return next.getAndIncrement();
    }
}
