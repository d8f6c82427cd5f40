/*
 * Decides from the current editor state whether an entity's glint is suppressed, and keeps that
 * answer in a static flag. begin sets the flag for the entity about to render, active reads it,
 * and clear or set overwrite it; the flag is shared by all callers and holds until one of those
 * changes it.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class ActorGlintSuppress {

    private static boolean active = false;

    private ActorGlintSuppress() {
    }

    public static boolean begin(@Nullable Entity entity) {
        active = isSuppressed(entity);
        return active;
    }

    public static void clear() {
        active = false;
    }

    public static boolean isSuppressed(@Nullable Entity entity) {
        return isSuppressed(EditorStateManager.getCurrent(), entity);
    }

    static boolean isSuppressed(@Nullable EditorState editorState, @Nullable Entity entity) {
        if (entity == null) return false;
        return editorState != null && editorState.actorSuppressGlint.contains(entity.getUUID());
    }

    public static void set(boolean suppressed) {
        active = suppressed;
    }

    public static boolean active() {
        return active;
    }
}
