/*
 * Hooks the start of every EntityRenderDispatcher.render call and, only while a replay is playing
 * or an export is running, passes the entity to PehkuiPlayback.applyToEntity so the recorded scale
 * is in place before the entity is drawn.
 */
package com.mivefen.flashreplay.mixin.compat.pehkui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.pehkui.PehkuiPlayback;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies recorded Pehkui scale to each entity at the head of entity
 * rendering, while in a replay or exporting.
 */
@Mixin(value = EntityRenderDispatcher.class, priority = 1100)
public abstract class MixinPehkuiReplayEntityRenderApply {

    @Inject(
            method = "render",
            at = @At("HEAD"),
            require = 0)
    private void flashReplay$applyRecordedPehkuiScale(
            Entity entity,
            double x,
            double y,
            double z,
            float yaw,
            float partialTicks,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            CallbackInfo ci) {
        // Live play does no work here; either flag alone is enough to pass this gate.
        if (!FlashReplay.isInReplay() && !FlashReplay.isExporting()) return;
        try {
            // Any throwable from applying scale is swallowed, so the entity is still drawn with
            // whatever scale it already had.
            PehkuiPlayback.applyToEntity(entity);
        } catch (Throwable t) {
            // Compat must never crash the renderer.
        }
    }
}
