/*
 * At the head of every entity render call, while a replay is running or an export is in progress,
 * this hook asks CpmPlayback to apply the recorded avatar state to the entity about to be drawn.
 * Unlike the other compat hooks, it targets the dispatcher class directly, with no mod-loaded
 * condition. It sets priority 1100 against the Mixin default of 1000.
 */
package com.mivefen.flashreplay.mixin.compat.cpm;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.cpm.CpmPlayback;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityRenderDispatcher.class, priority = 1100)
public abstract class MixinCpmReplayEntityRenderApply {

    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void flashReplay$applyRecordedCpmAvatar(Entity entity, double x, double y, double z, float rotationYaw, float partialTick, PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource multiBufferSource, int packedLight, CallbackInfo ci) {
        if (!FlashReplay.isInReplay() && !FlashReplay.isExporting()) {
            return;
        }
        try {
            // Every error is swallowed without logging, so a failed apply cannot stop the entity
            // from being drawn.
            CpmPlayback.applyToEntity(entity);
        } catch (Throwable ignored) {
        }
    }
}
