/*
 * Resolves a per-actor opacity in 0 to 1 from the current editor state, returning 1 (fully opaque)
 * whenever the state, entry or value is missing or invalid.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class ActorOpacityOverride {

    public static final float MIN_OPACITY = 0f;

    public static final float MAX_OPACITY = 1f;

    private ActorOpacityOverride() {
    }

    public static float resolve(Entity entity) {
        EditorState editorState = EditorStateManager.getCurrent();

        return editorState == null ? MAX_OPACITY : resolve(editorState, entity.getUUID());
    }

    public static float resolve(EditorState editorState, UUID entityUuid) {
        return effective(editorState.actorOpacity.get(entityUuid));
    }

    public static float effective(Float stored) {
        if (stored == null) return MAX_OPACITY;

        float value = stored;
        // NaN, infinities and values at or above 1 all give full opacity; values below 0 are
        // clamped, so 0.4 stays 0.4 and -0.2 becomes 0.
        if (!Float.isFinite(value) || value >= MAX_OPACITY) return MAX_OPACITY;

        return Math.max(MIN_OPACITY, Math.min(MAX_OPACITY, value));
    }
}
