/*
 * Hands out increasing ints from a shared atomic counter, so calls from any thread get distinct
 * codes, starting at 1.
 */
package com.normerio.billieeilishbestsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call returns a new one.
 */
final class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger();

    static int next() {
        return lastCode.incrementAndGet();
    }
}
