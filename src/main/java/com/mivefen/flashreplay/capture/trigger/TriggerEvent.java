/*
 * Carries one detected trigger: its kind, game tick, wall-clock time and optional actor. The
 * constructor rejects a null type and a negative tick or time; actor fields are left unchecked and
 * may be null.
 */
package com.mivefen.flashreplay.capture.trigger;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record TriggerEvent(
    Type type,
    int tick,
    long wallClockEpochMs,
    @Nullable UUID actorUuid,
    @Nullable String actorName,
    @Nullable String actorEntityType
) {
    public TriggerEvent {
        if (type == null) {
            throw new IllegalArgumentException("trigger event type must not be null");
        }
        if (tick < 0) {
            throw new IllegalArgumentException("trigger event tick must be non-negative");
        }
        if (wallClockEpochMs < 0L) {
            throw new IllegalArgumentException("trigger event wall clock must be non-negative");
        }
    }

    /**
     * The runtime's Enabled accepts only DEATH through FIRE; the remaining types never produce
     * clip actions there.
     */
    public enum Type {
        DEATH,
        LOW_HEALTH,
        COMBAT,
        ELYTRA,
        FIRE,
        DARKNESS,
        WITHER,
        FREEZING,
        HIGH_FALL,
        SUBMERGED,
        RIDING,
        SNEAKING,
        SPRINTING,
        DIMENSION_CHANGE,
        INVENTORY_OPEN,
        INVENTORY_CLOSE,
        PAUSE_MENU,
        MAX_DURATION
    }
}
