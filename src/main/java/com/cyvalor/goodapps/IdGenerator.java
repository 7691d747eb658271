/*
 * A process-wide counter that starts after 1000, so the first call returns 1001. The atomic
 * increment keeps concurrent callers from getting the same value.
 */
package com.cyvalor.goodapps;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ from each other, so PendingIntents made with them stay distinct. */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
