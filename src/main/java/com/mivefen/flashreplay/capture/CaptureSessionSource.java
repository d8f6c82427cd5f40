/*
 * Pairs a source kind with a label and rejects a null kind or a blank label at construction; each
 * static factory fixes one kind and goes through that same check.
 */
package com.mivefen.flashreplay.capture;

import java.util.Objects;

/**
 * Where a capture session's data comes from, with a non-blank descriptive label.
 */
public record CaptureSessionSource(Kind kind, String label) {

    public enum Kind {
        LOCAL_CLIENT,

        PLAYER,

        AREA,

        ROLLING,

        REMOTE_IMPORT
    }

    public CaptureSessionSource {
        Objects.requireNonNull(kind, "kind");
        // Whitespace-only labels fail as well, since isBlank is true for them, and a null label
        // gets this IllegalArgumentException rather than a NullPointerException.
        if (label == null || label.isBlank()) {
            throw new IllegalArgumentException("capture session source label must not be blank");
        }
    }

    public static CaptureSessionSource localClient(String label) {
        return new CaptureSessionSource(Kind.LOCAL_CLIENT, label);
    }

    public static CaptureSessionSource player(String label) {
        return new CaptureSessionSource(Kind.PLAYER, label);
    }

    public static CaptureSessionSource area(String label) {
        return new CaptureSessionSource(Kind.AREA, label);
    }

    public static CaptureSessionSource rolling(String label) {
        return new CaptureSessionSource(Kind.ROLLING, label);
    }

    public static CaptureSessionSource remoteImport(String label) {
        return new CaptureSessionSource(Kind.REMOTE_IMPORT, label);
    }
}
