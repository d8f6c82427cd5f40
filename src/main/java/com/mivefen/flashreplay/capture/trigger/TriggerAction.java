/*
 * Describes one clip to capture for a trigger and converts it into replay markers. The constructor
 * validates the required fields and copies actors and tags; request derives the limiter key,
 * toMarker places a ranged marker inside a requested tick window, and toPointMarker marks only the
 * event tick.
 */
package com.mivefen.flashreplay.capture.trigger;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.capture.export.CaptureClipRequestLimiter;
import com.mivefen.flashreplay.record.ReplayMarker;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public record TriggerAction(
    CaptureClipRecord.ClipType clipType,
    int durationSeconds,
    int eventTick,
    long wallClockEpochMs,
    String triggerRuleId,
    ReplayMarker.MarkerType markerType,
    ReplayMarker.MarkerSource markerSource,
    List<ReplayMarker.MarkerActorRef> actors,
    Set<String> tags
) {
    public TriggerAction {
        if (clipType == null) {
            throw new IllegalArgumentException("trigger action clip type must not be null");
        }
        if (durationSeconds <= 0) {
            throw new IllegalArgumentException("trigger action duration must be positive");
        }
        if (eventTick < 0) {
            throw new IllegalArgumentException("trigger action event tick must be non-negative");
        }
        if (wallClockEpochMs < 0L) {
            throw new IllegalArgumentException("trigger action wall clock must be non-negative");
        }
        if (triggerRuleId == null || triggerRuleId.isBlank()) {
            throw new IllegalArgumentException("trigger action rule id must not be blank");
        }
        if (markerType == null) {
            throw new IllegalArgumentException("trigger action marker type must not be null");
        }
        if (markerSource == null) {
            throw new IllegalArgumentException("trigger action marker source must not be null");
        }
        actors = actors == null ? List.of() : List.copyOf(actors);
        tags = tags == null ? Set.of() : Set.copyOf(tags);
    }

    /**
     * The limiter request carries only clip type and duration, not the rule id, tick or time.
     */
    CaptureClipRequestLimiter.Request request() {
        return new CaptureClipRequestLimiter.Request(this.clipType, this.durationSeconds);
    }

    public ReplayMarker toMarker(int requestedStartTick, int requestedEndTick) {
        if (requestedStartTick < 0 || requestedEndTick < requestedStartTick) {
            throw new IllegalArgumentException("trigger marker range is invalid");
        }
        // The event tick is clamped to start..end-1: with start 100 and end 200, an event at 250
        // gives 199 and one at 50 gives 100; when start equals end the marker sits on start.
        int markerTick = Math.min(Math.max(this.eventTick, requestedStartTick), Math.max(requestedStartTick, requestedEndTick - 1));
        // The two trailing values are markerTick minus start and end minus markerTick, neither
        // negative since markerTick always lies between start and end.
        return new ReplayMarker(
            16755200,
            null,
            markerDescription(this.markerType),
            UUID.randomUUID(),
            this.markerType,
            this.markerSource,
            this.actors,
            this.tags,
            2,
            1.0f,
            this.triggerRuleId,
            new ReplayMarker.MarkerRange(requestedStartTick, requestedEndTick),
            this.wallClockEpochMs,
            markerTick,
            null,
            markerTick - requestedStartTick,
            Math.max(0, requestedEndTick - markerTick)
        );
    }

    /**
     * A point marker has no range and no offsets, sits exactly on the event tick, and gains an
     * event-marker tag.
     */
    public ReplayMarker toPointMarker() {
        return new ReplayMarker(
            16755200,
            null,
            markerDescription(this.markerType),
            UUID.randomUUID(),
            this.markerType,
            this.markerSource,
            this.actors,
            pointTags(this.tags),
            2,
            1.0f,
            this.triggerRuleId,
            null,
            this.wallClockEpochMs,
            this.eventTick,
            null,
            null,
            null
        );
    }

    /**
     * event-marker is added first, but Set.copyOf does not keep that order.
     */
    private static Set<String> pointTags(Set<String> tags) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        out.add("event-marker");
        out.addAll(tags);
        return Set.copyOf(out);
    }

    /**
     * Marker types without a case here fall back to the description Trigger.
     */
    private static String markerDescription(ReplayMarker.MarkerType markerType) {
        return switch (markerType) {
            case LOW_HEALTH -> "Low Health";
            case DEATH -> "Death";
            case COMBAT -> "Combat";
            case ELYTRA -> "Elytra";
            case FIRE -> "Fire";
            default -> "Trigger";
        };
    }
}
