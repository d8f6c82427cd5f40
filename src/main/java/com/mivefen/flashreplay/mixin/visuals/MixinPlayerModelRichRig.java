/*
 * Runs after PlayerModel.createMesh returns and reworks the finished mesh through the returned
 * root PartDefinition. It passes the base left arm and left leg, the right arm when slim, and the
 * sleeve and pants layers to HumanoidRichRigMesh.splitArm or splitLeg. Each call gets new part
 * names, texture offsets and sizes picked by the slim flag. Sleeves and pants are reached with
 * getChild on the arm and leg parts, so they must be children of those parts in the returned mesh.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.actor.skeleton.client.HumanoidRichRigMesh;

import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerModel.class)
public abstract class MixinPlayerModelRichRig {
    @Inject(
            method = "createMesh",
            at = @At("RETURN")
    )
    private static void flashReplay$richRig(
            CubeDeformation deformation,
            boolean slim,
            CallbackInfoReturnable<MeshDefinition> cir
    ) {
        PartDefinition root = cir.getReturnValue().getRoot();
        // Values follow the slim flag: slim gives 2.5 and wide gives 2.0.
        float armVisualHeight = slim ? 2.5F : 2.0F;
        // Slim player arms are 3 pixels wide and wide arms are 4.
        float armWidth = slim ? 3.0F : 4.0F;
        float rightArmWrapX = slim ? -2.0F : -3.0F;
        // Outer layers use the input deformation grown by 0.25, so they sit just outside the base
        // parts.
        CubeDeformation outerDeformation = deformation.extend(0.25F);

        HumanoidRichRigMesh.splitArm(root, "left_arm", "left_forearm", "left_hand", 32, 48, -1.0F, armWidth, 5.0F, armVisualHeight, false, deformation);
        if (slim) {
            // Only the slim model splits the right arm at the root, and it uses fixed slim sizes
            // rather than the variables above.
            HumanoidRichRigMesh.splitArm(root, "right_arm", "right_forearm", "right_hand", 40, 16, -2.0F, 3.0F, -5.0F, 2.5F, false, deformation);
        }
        // The second call on this line splits the right sleeve, which is found under right_arm
        // rather than at the root.
        HumanoidRichRigMesh.splitLeg(root, "left_leg", "left_lower_leg", 16, 48, 1.9F, 12.0F, false, deformation); HumanoidRichRigMesh.splitArm(root.getChild("right_arm"), "right_sleeve", "right_sleeve_forearm", "right_sleeve_hand", 40, 32, rightArmWrapX, armWidth, 0.0F, 0.0F, false, outerDeformation);
        HumanoidRichRigMesh.splitArm(root.getChild("left_arm"), "left_sleeve", "left_sleeve_forearm", "left_sleeve_hand", 48, 48, -1.0F, armWidth, 0.0F, 0.0F, false, outerDeformation); HumanoidRichRigMesh.splitLeg(root.getChild("right_leg"), "right_pants", "right_pants_lower", 0, 32, 0.0F, 0.0F, false, outerDeformation);
        HumanoidRichRigMesh.splitLeg(root.getChild("left_leg"), "left_pants", "left_pants_lower", 0, 48, 0.0F, 0.0F, false, outerDeformation);
    }
}
