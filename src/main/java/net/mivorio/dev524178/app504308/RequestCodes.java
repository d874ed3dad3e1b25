package net.mivorio.dev524178.app504308;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code on each call, so PendingIntents that differ only in their extras
 * stay distinct.
 */
public final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
