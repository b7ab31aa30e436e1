package com.torlelor.WoodpeckerBirdSounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class RequestCodeGenerator {
    // Seeded from the clock, so that a new process does not hand out the codes of
    // PendingIntents an earlier one left behind
    private static final AtomicInteger nextCode = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodeGenerator() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
