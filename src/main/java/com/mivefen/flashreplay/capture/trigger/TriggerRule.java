/*
 * Binds one event type to the clip type, marker type, duration and tags used when that event
 * fires; the constructor rejects blank ids, null types and non-positive durations.
 */
package com.mivefen.flashreplay.capture.trigger;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.record.ReplayMarker;

import java.util.Set;

public record TriggerRule(
    String id,
    TriggerEvent.Type eventType,
    CaptureClipRecord.ClipType clipType,
    ReplayMarker.MarkerType markerType,
    int durationSeconds,
    Set<String> tags
) {
    public TriggerRule {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("trigger rule id must not be blank");
        }
        if (eventType == null) {
            throw new IllegalArgumentException("trigger rule event type must not be null");
        }
        if (clipType == null) {
            throw new IllegalArgumentException("trigger rule clip type must not be null");
        }
        if (markerType == null) {
            throw new IllegalArgumentException("trigger rule marker type must not be null");
        }
        if (durationSeconds <= 0) {
            throw new IllegalArgumentException("trigger rule duration must be positive");
        }
        // Tags are copied into an immutable set, and null becomes empty.
        tags = tags == null ? Set.of() : Set.copyOf(tags);
    }

    /**
     * Matching is by event type alone; a null event never matches.
     */
    boolean matches(TriggerEvent event) {
        return event != null && this.eventType == event.type();
    }
}
