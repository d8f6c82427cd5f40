/*
 * Describes one emote span on the timeline, running from startTick to endTick inclusive, or with
 * no end when looping.
 */
package com.mivefen.flashreplay.compat.emote;

import java.util.Objects;

/**
 * Timeline span of an Emotecraft emote. A looping emote stays active from its start tick onward.
 */
public record ReplayEmoteTimelineAction(
        String entityUuid,
        String emoteId,
        int startTick,
        int endTick,
        boolean loop
) {
    public ReplayEmoteTimelineAction {
        Objects.requireNonNull(entityUuid, "entityUuid");
        Objects.requireNonNull(emoteId, "emoteId");
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must be >= startTick");
        }
    }

    public static ReplayEmoteTimelineAction fromEvent(ReplayEmoteEvent event, int endTick) {
        // endTick is raised to at least startTick so the constructor check passes; for example,
        // start 40 with end 30 gives the zero-length span 40 to 40.
        return new ReplayEmoteTimelineAction(event.entityUuid(), event.emoteId(), event.startTick(),
                Math.max(event.startTick(), endTick), event.loop());
    }

    public int durationTicks() {
        return endTick - startTick;
    }

    public boolean activeAt(int tick) {
        // Both ends count: start 10 and end 20 is active at 10 and at 20, while a looping span
        // ignores endTick.
        return tick >= startTick && (loop || tick <= endTick);
    }
}
