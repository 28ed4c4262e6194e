package com.ixlerel.dev422322.app734758;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no other PendingIntent of the app uses.
 */
public final class RequestCodeGenerator {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // Atomic, so concurrent callers get distinct codes; the first call returns 1.
        return last.incrementAndGet();
    }
}
