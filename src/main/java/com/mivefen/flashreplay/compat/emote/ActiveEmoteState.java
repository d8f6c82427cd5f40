/*
 * Immutable list of emote timeline spans, queried per tick through each span's activeAt.
 */
package com.mivefen.flashreplay.compat.emote;

import java.util.List;

/**
 * Timeline-level emote snapshot: an immutable list of emote timeline actions.
 */
public record ActiveEmoteState(List<ReplayEmoteTimelineAction> actions) {
    public ActiveEmoteState {
        // Copies so later changes to the caller's list have no effect; List.copyOf rejects a null
        // list or null elements.
        actions = List.copyOf(actions);
    }

    public static ActiveEmoteState empty() {
        return new ActiveEmoteState(List.of());
    }

    public List<ReplayEmoteTimelineAction> activeAt(int tick) {
        return actions.stream().filter(action -> action.activeAt(tick)).toList();
    }

    public boolean anyActiveAt(int tick) {
        return actions.stream().anyMatch(action -> action.activeAt(tick));
    }
}
