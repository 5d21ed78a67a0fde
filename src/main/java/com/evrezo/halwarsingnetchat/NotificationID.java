/*
 * Hands out increasing notification ids from a thread-safe counter that starts at 1 and skips 22.
 */
package com.evrezo.halwarsingnetchat;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID {
    private final static AtomicInteger counter = new AtomicInteger(0);
    public static int getID() {
        int id = counter.incrementAndGet();
        if (id == 22) {
            id = counter.incrementAndGet();
        }
        return id;
    }
}
