/*
 * At the start of each entity render, while a replay is playing or exporting, hands the entity to
 * EmotecraftPlayback so that recorded emote state is applied before drawing. In other modes it
 * returns at once. Priority 1100 sits above the default of 1000.
 */
package com.mivefen.flashreplay.mixin.compat.emote;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.emote.EmotecraftPlayback;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityRenderDispatcher.class, priority = 1100)
public abstract class MixinEmotecraftReplayEntityRenderApply {

    /**
     * With require = 0, a render signature that doesn't match skips this injection rather than
     * failing at load.
     */
    @Inject(method = "render", at = @At("HEAD"), require = 0)
    private void flashReplay$applyRecordedEmote(
            Entity entity, double x, double y, double z, float yRot, float partialTick,
            PoseStack poseStack, MultiBufferSource multiBufferSource, int packedLight,
            CallbackInfo ci
    ) {
        if (!FlashReplay.isInReplay() && !FlashReplay.isExporting()) return;
        try {
            // Any error from playback is swallowed, so the entity still renders.
            EmotecraftPlayback.applyToEntity(entity);
        } catch (Throwable ignored) {
        }
    }
}
