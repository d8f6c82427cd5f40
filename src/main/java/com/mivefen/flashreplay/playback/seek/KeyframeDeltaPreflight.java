/*
 * Records the result of checking the action-log span between a fast-seek keyframe and its catch-up
 * point. It holds whether the span can be replayed, a reason, how many ticks and actions were
 * scanned, the start and end offsets, and an optional action identifier.
 */
package com.mivefen.flashreplay.playback.seek;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Result of validating the action-log interval between one fastseek keyframe and its reseek catchup.
 */
public record KeyframeDeltaPreflight(
        boolean replayable,
        Reason reason,
        int ticksScanned,
        int actionsScanned,
        long startOffset,
        long endOffset,
        @Nullable Identifier actionName
) {
    /**
     * The flag and reason must agree: replayable exactly when the reason is OK. A null reason or a
     * negative scan count throws. The offsets are not checked.
     */
    public KeyframeDeltaPreflight {
        if (reason == null) {
            throw new IllegalArgumentException("Keyframe delta preflight reason must not be null");
        }
        if (replayable && reason != Reason.OK) {
            throw new IllegalArgumentException("Replayable keyframe delta preflight must use OK reason");
        }
        if (!replayable && reason == Reason.OK) {
            throw new IllegalArgumentException("Failed keyframe delta preflight must not use OK reason");
        }
        if (ticksScanned < 0) {
            throw new IllegalArgumentException("Keyframe delta preflight ticksScanned must be non-negative");
        }
        if (actionsScanned < 0) {
            throw new IllegalArgumentException("Keyframe delta preflight actionsScanned must be non-negative");
        }
    }

    public enum Reason {
        OK,
        NEGATIVE_CATCHUP_TICKS,
        CURSOR_OUT_OF_BOUNDS,
        ACTION_CURSOR_INVALID,
        MALFORMED_ACTION_HEADER,
        INVALID_ACTION_SIZE,
        UNKNOWN_CORE_ACTION,
        OPTIONAL_ACTION_UNSAFE,
        DISALLOWED_ACTION,
        EOF_BEFORE_CATCHUP
    }

    @Nullable
    public Identifier actionName() {
        return actionName;
    }
}
