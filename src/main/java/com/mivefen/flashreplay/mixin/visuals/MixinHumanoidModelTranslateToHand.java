package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.actor.playback.HeldItemHandFollow;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Follows bent current arms in ordinary humanoid item rendering. The final matrix
 * is emitted by {@code translateToHand}, so the grip stays downstream of every
 * displacement applied by the humanoid render setup.
 */
@Mixin(HumanoidModel.class)
public abstract class MixinHumanoidModelTranslateToHand {
    /**
     * TAIL places the bend after vanilla's own translation into the arm, so it stacks on top of
     * it.
     */
    @Inject(method = "translateToHand", at = @At("TAIL"))
    private void flashReplay$followHandModern(HumanoidRenderState renderState,
                                              HumanoidArm arm,
                                              PoseStack poseStack,
                                              CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a HumanoidModel subtype
        // at compile time.
        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        boolean right = arm == HumanoidArm.RIGHT;
        // Any arm other than RIGHT resolves to the left arm part.
        ModelPart rig = right ? self.rightArm : self.leftArm;
        HeldItemHandFollow.followBend(poseStack, rig, right);
    }
}
