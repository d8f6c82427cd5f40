/*
 * A single process-wide Cleaner runs a registered action once its owner becomes phantom reachable,
 * or earlier when clean() is called on the returned Cleanable.
 */
package com.mivefen.flashreplay;

import java.lang.ref.Cleaner;
import java.util.Objects;

public final class ResourceCleanup {
    private static final Cleaner CLEANER = Cleaner.create();

    private ResourceCleanup() {
    }

    /**
     * The action must not hold a reference to owner, or owner never becomes unreachable and the
     * action runs only through clean().
     */
    public static Cleaner.Cleanable register(Object owner, Runnable action) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(action, "cleanup");
        return CLEANER.register(owner, action);
    }
}
