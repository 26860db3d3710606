/*
 * Counts up from 1 atomically, so concurrent callers get distinct ids; past Integer.MAX_VALUE the
 * count wraps to negative values.
 */
package com.mivorio.dev288282.app335976;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique while the process lives, e.g. PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
