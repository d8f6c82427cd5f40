package com.mivefen.flashreplay.capture.marker;

/**
 * A request, raised locally by a trigger rule, to stamp an event marker into the active recording
 * at the given recording tick. The typed counterpart of the companion's AddEventMarker payload.
 */
public record ReplayEventMarkerRequest(String ruleId, MarkerKind kind, String label, int tick) {
    public enum MarkerKind {
        DEATH
    }
}
