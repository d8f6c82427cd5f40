/*
 * Sets the order for applying a timeline preview while a read stamp may be held: when one is held,
 * release the read lock, apply, then reacquire it; otherwise just apply. plan returns that order
 * as steps, and applyWithLockRelease carries it out with the supplied callbacks.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import java.util.List;
import java.util.function.Supplier;

public final class TimelinePreviewApplyPolicy {

    public enum Step {
        RELEASE_READ,
        APPLY,
        REACQUIRE_READ
    }

    private TimelinePreviewApplyPolicy() {
    }

    public static List<Step> plan(boolean holdingReadStamp) {
        return holdingReadStamp
                ? List.of(Step.RELEASE_READ, Step.APPLY, Step.REACQUIRE_READ)
                : List.of(Step.APPLY);
    }

    public static <T> T applyWithLockRelease(
            boolean holdingReadStamp,
            Runnable releaseRead,
            Supplier<T> apply,
            Runnable reacquireRead
    ) {
        if (!holdingReadStamp) {
            return apply.get();
        }

        // reacquireRead runs in finally, so it still runs when apply throws.
        releaseRead.run();
        try {
            return apply.get();
        } finally {
            reacquireRead.run();
        }
    }
}
