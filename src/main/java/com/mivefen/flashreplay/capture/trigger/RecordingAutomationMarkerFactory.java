/*
 * Converts a planned ADD_MARKER action into a replay marker tagged as coming from a trigger,
 * carrying the event's tick, wall-clock time, rule id and at most one actor. Marker type,
 * description and tags are each derived from the event type by the helpers below.
 */
package com.mivefen.flashreplay.capture.trigger;

import com.mivefen.flashreplay.record.ReplayMarker;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Builds a replay marker for marker-only ({@code ADD_MARKER}) automation actions.
 */
public final class RecordingAutomationMarkerFactory {
    /**
     * Shared by every automation marker, so they look the same regardless of event type.
     */
    private static final int AUTOMATION_MARKER_COLOUR = 0xFFAA00;

    private RecordingAutomationMarkerFactory() {
    }

    public static ReplayMarker toMarker(RecordingAutomationPlanner.ResolvedAction action) {
        // Other action kinds are rejected with IllegalArgumentException, so callers must filter on
        // ADD_MARKER first.
        if (action.action() != RecordingAutomationActionKind.ADD_MARKER) {
            throw new IllegalArgumentException("Only ADD_MARKER actions can become marker-only replay markers");
        }

        // A fresh random id per call means converting the same action twice yields two distinct
        // markers.
        UUID markerId = UUID.randomUUID();
        return new ReplayMarker(
            AUTOMATION_MARKER_COLOUR,
            null,
            description(action.eventType()),
            markerId,
            markerType(action.eventType()),
            ReplayMarker.MarkerSource.TRIGGER,
            actors(action),
            tags(action.eventType()),
            1,
            1.0F,
            action.ruleId(),
            null,
            action.wallClockEpochMs(),
            action.eventTick(),
            null,
            null,
            null
        );
    }

    private static List<ReplayMarker.MarkerActorRef> actors(RecordingAutomationPlanner.ResolvedAction action) {
        // Without a UUID no actor reference is made, even if a name or entity type is present.
        if (action.actorUuid() == null) {
            return List.of();
        }

        return List.of(new ReplayMarker.MarkerActorRef(
            action.actorUuid(),
            action.actorName(),
            action.actorEntityType()
        ));
    }

    private static ReplayMarker.MarkerType markerType(TriggerEvent.Type type) {
        return switch (type) {
            case DEATH -> ReplayMarker.MarkerType.DEATH;
            case LOW_HEALTH -> ReplayMarker.MarkerType.LOW_HEALTH;
            case COMBAT -> ReplayMarker.MarkerType.COMBAT;
            case ELYTRA -> ReplayMarker.MarkerType.ELYTRA;
            case FIRE -> ReplayMarker.MarkerType.FIRE;
            case DIMENSION_CHANGE -> ReplayMarker.MarkerType.DIMENSION_CHANGE;
            case PAUSE_MENU -> ReplayMarker.MarkerType.PAUSE;
            // Event types without a dedicated marker type, such as DARKNESS or MAX_DURATION, fall
            // back to CUSTOM.
            default -> ReplayMarker.MarkerType.CUSTOM;
        };
    }

    private static String description(TriggerEvent.Type type) {
        // This switch has no default, so it must list every TriggerEvent.Type constant; adding a
        // type without a case here stops compilation.
        return switch (type) {
            case DEATH -> "Death";
            case LOW_HEALTH -> "Low Health";
            case COMBAT -> "Combat";
            case ELYTRA -> "Elytra";
            case FIRE -> "Fire";
            case DIMENSION_CHANGE -> "Dimension Change";
            case PAUSE_MENU -> "Pause";
            case DARKNESS -> "Darkness";
            case WITHER -> "Wither";
            case FREEZING -> "Freezing";
            case HIGH_FALL -> "High Fall";
            case SUBMERGED -> "Submerged";
            case RIDING -> "Riding";
            case SNEAKING -> "Sneaking";
            case SPRINTING -> "Sprinting";
            case INVENTORY_OPEN -> "Inventory Open";
            case INVENTORY_CLOSE -> "Inventory Close";
            case MAX_DURATION -> "Max Duration";
        };
    }

    private static Set<String> tags(TriggerEvent.Type type) {
        return Set.of("automation", tag(type));
    }

    private static String tag(TriggerEvent.Type type) {
        // Locale.ROOT keeps lowercasing independent of the default locale; HIGH_FALL becomes
        // "high-fall".
        return type.name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
