package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.ReplayPlaybackMutationPolicy;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs after every entity tick on the client, through both the passenger and non-passenger paths.
 */
@Mixin(ClientLevel.class)
public class MixinClientLevel {
    /**
     * With require = 0, the game still loads if this target is not found; the hook then never
     * runs.
     */
    @Inject(
            method = "tickNonPassenger",
            at = @At("RETURN"),
            require = 0
    )
    public void flashReplay$normalizeNonPassengerRotation(Entity entity, CallbackInfo ci) {
        flashReplay$normalizePreviousRotation(entity);
    }

    @Inject(
            method = "tickPassenger",
            at = @At("RETURN"),
            require = 0
    )
    public void flashReplay$normalizePassengerRotation(Entity vehicle, Entity entity, CallbackInfo ci) {
        flashReplay$normalizePreviousRotation(entity);
    }

    /**
     * The replay flag and both rotation pairs go to the policy. The previous rotations are written
     * back only if the policy invokes the callback.
     */
    private static void flashReplay$normalizePreviousRotation(Entity entity) {
        ReplayPlaybackMutationPolicy.normalizePreviousRotationAfterReplayTick(
                FlashReplay.isInReplay(),
                entity.xRotO,
                entity.getXRot(),
                entity.yRotO,
                entity.getYRot(),
                (previousXRot, previousYRot) -> {
                    entity.xRotO = previousXRot;
                    entity.yRotO = previousYRot;
                }
        );
    }
}
