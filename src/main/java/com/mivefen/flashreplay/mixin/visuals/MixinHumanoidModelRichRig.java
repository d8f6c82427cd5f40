/*
 * Reshapes the vanilla humanoid mesh once it has been built. On the returned root, each arm is
 * split into upper arm, forearm and hand parts, and each leg into upper and lower parts.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.actor.skeleton.client.HumanoidRichRigMesh;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HumanoidModel.class)
public abstract class MixinHumanoidModelRichRig {
    @Inject(
            method = "createMesh",
            at = @At("RETURN")
    )
    private static void flashReplay$richRig(CubeDeformation deformation, float yOffset,
                                            CallbackInfoReturnable<MeshDefinition> cir) {
        // The hook runs at return, so the root already holds the parts named below.
        PartDefinition root = cir.getReturnValue().getRoot();
        HumanoidRichRigMesh.splitArm(root, "right_arm", "right_forearm", "right_hand",
                40, 16, -3.0F, 4.0F, -5.0F, 2.0F + yOffset, false, deformation);
        // Mirrors the right-arm call with the same texture offset. The x pivot -5 becomes 5 and
        // the mirror flag is true, and the y pivot still carries yOffset.
        HumanoidRichRigMesh.splitArm(root, "left_arm", "left_forearm", "left_hand",
                40, 16, -1.0F, 4.0F, 5.0F, 2.0F + yOffset, true, deformation);
        HumanoidRichRigMesh.splitLeg(root, "right_leg", "right_lower_leg", 0, 16,
                -1.9F, 12.0F + yOffset, false, deformation);
        HumanoidRichRigMesh.splitLeg(root, "left_leg", "left_lower_leg", 0, 16,
                1.9F, 12.0F + yOffset, true, deformation);
    }
}
