package com.mivefen.flashreplay.cinematic.camera.sampling;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Finds the entity an entity-tracking camera keyframe follows at a (fractional) tick. Returns null
 * when the entity is not present; the keyframe then gives no camera for that tick.
 */
@FunctionalInterface
public interface CameraEntityResolver {

    @Nullable
    Entity resolve(UUID entityId, float tick);

    /**
     * A resolver that never finds an entity, so tracking keyframes sample nothing.
     */
    static CameraEntityResolver unresolved() {
        return (entityId, tick) -> null;
    }
}
