/*
 * Turns the per-actor body rotation stored in the current editor state into a quaternion, or null
 * when there is nothing to apply. resolve(Entity) fetches the editor state, resolve(EditorState,
 * UUID) reads the actor's entry, and quaternion does the conversion.
 */
package com.mivefen.flashreplay.visuals;

import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;

public final class ActorBodyRotationOverride {

    /**
     * Null stands for no rotation, so every caller must null-check the result.
     */
    private static final @Nullable Quaternionf NO_ROTATION = null;

    private ActorBodyRotationOverride() {
    }

    public static @Nullable Quaternionf resolve(Entity entity) {
        EditorState editorState = EditorStateManager.getCurrent();

        return editorState == null ? NO_ROTATION : resolve(editorState, entity.getUUID());
    }

    public static @Nullable Quaternionf resolve(EditorState editorState, UUID entityUuid) {
        return quaternion(editorState.actorBodyRotation.get(entityUuid));
    }

    public static @Nullable Quaternionf quaternion(@Nullable ActorBodyRotation rotation) {
        if (rotation == null || !rotation.isActive()) return NO_ROTATION;

        float pitchRad = (float) Math.toRadians(rotation.pitch());
        float rollRad = (float) Math.toRadians(rotation.roll());
        // isActive passes when just one angle is finite and nonzero, so a NaN or infinite other
        // angle can still arrive here; pitch NaN with roll 10 yields no rotation at all.
        if (!Float.isFinite(pitchRad) || !Float.isFinite(rollRad)) return NO_ROTATION;

        // Roll about Z is multiplied in before pitch about X, and swapping the two calls changes
        // the resulting orientation.
        return new Quaternionf()
                .rotateZ(rollRad)
                .rotateX(pitchRad);
    }
}
