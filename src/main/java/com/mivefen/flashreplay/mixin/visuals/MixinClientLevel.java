/*
 * Hooks the client level so replay export and playback get repeatable visuals. One wrapper swaps
 * the random source handed to each block's animation tick for one picked by the export random
 * policy. Two return hooks on the entity tick paths pass each ticked entity to a shared helper
 * that may rewrite its previous pitch and yaw. Every injector has require = 0, so a missing target
 * is skipped instead of failing the mixin.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.exporting.ReplayExportRandomPolicy;
import com.mivefen.flashreplay.playback.ReplayPlaybackMutationPolicy;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs after every entity tick on the client, through both the passenger and non-passenger paths.
 * While an export with reset RNG runs, block animations (torch smoke, dripping, ...) draw from a
 * seed of the block's position and the export's client tick.
 */
@Mixin(ClientLevel.class)
public class MixinClientLevel {
    @WrapOperation(
            method = "doAnimateTick",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;animateTick(Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/util/RandomSource;)V"),
            require = 0
    )
    private void flashReplay$exportBlockAnimationRandom(Block block, BlockState state, Level level, BlockPos pos, RandomSource random, Operation<Void> original) {
        // Only the random argument changes, and the policy also receives the live random. Block,
        // state, level and position pass through untouched.
        original.call(block, state, level, pos, ReplayExportRandomPolicy.blockAnimationRandomSource(FlashReplay.EXPORT_JOB, pos, random));
    }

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
        // Normalizes the passenger, not the vehicle it rides.
        flashReplay$normalizePreviousRotation(entity);
    }

    private static void flashReplay$normalizePreviousRotation(Entity entity) {
        // The policy gets the replay flag plus the previous and current pitch and yaw. It can
        // change the entity only through the callback, so it alone decides whether anything is
        // written back.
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
