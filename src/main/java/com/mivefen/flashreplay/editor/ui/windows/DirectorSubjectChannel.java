/*
 * Holds a nullable subject UUID and a nullable opponent UUID in static fields shared across the
 * package. Plain getters and setters read and overwrite them directly, and null means unset.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

// Shared holder for the current playback subject and opponent.
final class DirectorSubjectChannel {
    @Nullable
    private static UUID subject = null;
    @Nullable
    private static UUID opponent = null;

    private DirectorSubjectChannel() {
    }

    static @Nullable UUID subject() {
        return subject;
    }

    static void setSubject(@Nullable UUID uuid) {
        subject = uuid;
    }

    static @Nullable UUID opponent() {
        return opponent;
    }

    static void setOpponent(@Nullable UUID uuid) {
        opponent = uuid;
    }
}
