package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.actor.playback.PoseMatrixCaptureContext;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures each model part's pose matrix after {@code ModelPart.translateAndRotate}.
 *
 * <p>The capture is observational only. When inactive it returns immediately, so
 * ordinary rendering keeps Minecraft's original matrix ownership and ordering.
 */
@Mixin(ModelPart.class)
public abstract class MixinModelPartCaptureTransform {
    /**
     * TAIL makes the captured matrix include this part's own translation and rotation.
     */
    @Inject(method = "translateAndRotate", at = @At("TAIL"), require = 0)
    private void flashReplay$capturePoseMatrix(PoseStack poseStack, CallbackInfo ci) {
        // The null check keeps poseStack.last() from being called on a missing stack.
        if (PoseMatrixCaptureContext.isActive() && poseStack != null) {
            PoseMatrixCaptureContext.capture((ModelPart) (Object) this, poseStack.last());
        }
    }
}
