/*
 * Gives the per-entity render scale stored in the current editor state, or 1 when there is no
 * editor state or no entry.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class RenderScaleOverride {
    public static final float MIN_SCALE = 0.1f, MAX_SCALE = 10f;

    private RenderScaleOverride() {}

    public static float resolve(Entity entity) {
        EditorState s = EditorStateManager.getCurrent();
        return s == null ? 1f : resolve(s, entity.getUUID());
    }

    public static float resolve(EditorState s, UUID uuid) {
        var v = s.renderScale.get(uuid);
        if (v == null) return 1f;
        float f = v;
        // Non-finite, zero, negative and exactly-1 values give 1; other values are clamped, so 25
        // becomes 10 and 0.05 becomes 0.1.
        if (!Float.isFinite(f) || f <= 0f || f == 1f) return 1f;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, f));
    }
}
