package com.mivefen.flashreplay.compat.registry;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide counter of substituted ids, shared by all callers and never reset. It logs only the
 * 1st, 100th, 200th… occurrence.
 */
public final class ReplayRegistryLeniency {
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/registry-lenient");
    private static final AtomicInteger MISSING_IDS = new AtomicInteger();

    private ReplayRegistryLeniency() {}

    /** Called when a vanilla {@code IdMap.getIdOrThrow} call would have thrown
     *  during replay. Logs at INFO level so it's obvious the substitution
     *  happened, together with the running total. */
    public static void reportMissingId(Object value) {
        // AtomicInteger keeps the count exact when several threads report at once.
        int n = MISSING_IDS.incrementAndGet();
        // Log first occurrence + every 100th so we don't spam the console.
        if (n == 1 || n % 100 == 0) {
            LOG.info("IdMap.getIdOrThrow: missing id for {} during replay; returning 0 instead of throwing (total substituted so far: {})", value, n);
        }
    }
}
