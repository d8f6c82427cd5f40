/*
 * Reads a per-actor nametag color from the current editor state, falling back to 0, meaning no
 * override, when the state, entity or entry is missing.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public final class ActorNametagColorOverride {

    /**
     * Zero including alpha is the no-override marker, so a stored 0 is indistinguishable from no
     * entry.
     */
    public static final int NO_COLOR = 0x00000000;

    private ActorNametagColorOverride() {
    }

    public static int resolve(Entity entity) {
        EditorState editorState = EditorStateManager.getCurrent();
        return editorState == null || entity == null ? NO_COLOR : resolve(editorState, entity.getUUID());
    }

    public static int resolve(EditorState editorState, UUID entityUuid) {
        Integer stored = editorState.actorNametagColor.get(entityUuid);
        return stored == null ? NO_COLOR : stored;
    }
}
