package com.mivefen.flashreplay.capture;

import java.util.Objects;
import java.util.UUID;

/**
 * Stable identity of one capture session. Generated at creation and immutable; it stays the
 * same across pause, resume, rotation and recovery.
 */
public record CaptureSessionId(UUID value) {

    public CaptureSessionId {
        // A null value is rejected, so equality and map lookups always have a UUID to compare.
        Objects.requireNonNull(value, "value");
    }

    public static CaptureSessionId random() {
        return new CaptureSessionId(UUID.randomUUID());
    }
}
