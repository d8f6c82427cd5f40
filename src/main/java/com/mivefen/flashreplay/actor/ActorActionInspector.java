/*
 * Flattens one actor's action track into plain display entries, copying each action keyframe's
 * tick, action, custom type, extra data and target text.
 */
package com.mivefen.flashreplay.actor;

import com.mivefen.flashreplay.keyframe.impl.ActorActionKeyframe;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;

/** Read-only view of one actor's action keyframes. */
public final class ActorActionInspector {
    private ActorActionInspector() {}

    public record Entry(int tick, ActorAction action, String customType,
                        int extraData, String target) {}

    public static List<Entry> list(KeyframeTrack actionTrack) {
        List<Entry> out = new ArrayList<>();
        if (actionTrack == null) return out;
        for (var entry : actionTrack.keyframesByTick.entrySet()) {
            // Keyframes of other types are skipped; a null custom type or absent target becomes an
            // empty string, so those two entry fields are never null.
            if (entry.getValue() instanceof ActorActionKeyframe key) {
                out.add(new Entry(entry.getKey(), key.action,
                        key.customType == null ? "" : key.customType, key.extraData,
                        key.target.map(Object::toString).orElse("")));
            }
        }
        return out;
    }
}
