/*
 * Holds one validated automation rule; the compact constructor rejects bad values with
 * IllegalArgumentException, and withEnabled derives a toggled copy.
 */
package com.mivefen.flashreplay.capture.trigger;

/**
 * One automation rule: when {@link #eventType} fires, perform {@link #action},
 * limited to at most one fire per {@link #cooldownTicks}, and only while enabled.
 */
public record RecordingAutomationRule(
    String id,
    TriggerEvent.Type eventType,
    RecordingAutomationActionKind action,
    int cooldownTicks,
    int clipSeconds,
    boolean enabled) {

    public RecordingAutomationRule {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("automation rule id must not be blank");
        }

        if (eventType == null) {
            throw new IllegalArgumentException("automation rule event type must not be null");
        }

        if (action == null) {
            throw new IllegalArgumentException("automation rule action must not be null");
        }

        // Zero is allowed: the planner's test currentTick - last >= 0 then passes on every tick.
        if (cooldownTicks < 0) {
            throw new IllegalArgumentException("automation rule cooldown must be non-negative");
        }

        // clipSeconds must be at least 1; it is copied unchanged into each planned action.
        if (clipSeconds <= 0) {
            throw new IllegalArgumentException("automation rule clip seconds must be positive");
        }
    }

    /**
     * The copy goes through the compact constructor again, so its other values are validated once
     * more.
     */
    public RecordingAutomationRule withEnabled(boolean value) {
        return new RecordingAutomationRule(
            this.id,
            this.eventType,
            this.action,
            this.cooldownTicks,
            this.clipSeconds,
            value
        );
    }
}
