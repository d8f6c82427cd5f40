/*
 * At the head of entity rendering, every entity is passed to
 * CuriosPlayback.maybeApplyCachedCurios, and that method decides whether cached state applies. No
 * replay check is made here, so the call happens on every render. The mixin loads only with the
 * curios mod id and names the dispatcher as a string target with remap off. Errors are caught on
 * each call, but only one warning is logged for the whole run.
 */
package com.mivefen.flashreplay.mixin.compat.curios;

import com.mivefen.flashreplay.compat.curios.CuriosPlayback;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("curios")
@Pseudo
@Mixin(targets = "net.minecraft.client.renderer.entity.EntityRenderDispatcher", remap = false)
public abstract class MixinCuriosEntityRender {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/curios-apply");
    private static volatile boolean LOGGED_FAIL = false;

    @Inject(method = "render", at = @At("HEAD"), require = 0, remap = false)
    private <E extends Entity> void flashReplay$applyRecordedCurios(
            E entity,
            double x, double y, double z,
            float rotationYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffer,
            int packedLight,
            CallbackInfo ci
    ) {
        try {
            CuriosPlayback.maybeApplyCachedCurios(entity);
        } catch (Throwable t) {
            // The flag is set after the first warning, so repeated per-frame failures cannot flood
            // the log.
            if (!LOGGED_FAIL) {
                LOG.warn("[Flash Replay] Curios replay-apply hook failed: {}", t.toString());
                LOGGED_FAIL = true;
            }
        }
    }
}
