package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mivefen.flashreplay.actor.skeleton.BoneParentOverrideValidator;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Applies playback pose tracks to a HumanoidModel.
 *
 * Applied AFTER setupAnim and mutates only ModelPart fields —
 * xRot/yRot/zRot, x/y/z, xScale/yScale/zScale, visible.
 *
 * Our wrapper restores transforms from a prior frame and then applies the
 * current frame's pose data.
 */
public final class HumanoidPoseApplier {

    private HumanoidPoseApplier() {
    }

    public static void applyAfterSetupAnim(HumanoidModel<?> model, LivingEntity entity, float partialTick) {
        applyAfterSetupAnim(model, entity.getId(), partialTick);
    }

    /**
     * Order matters: reset, capture the model's own animation, apply tracks, reparent, then sync
     * overlays. Reparenting reads the already-posed bones, and overlays copy the final sub-part
     * poses.
     */
    static void applyAfterSetupAnim(HumanoidModel<?> model, int entityId, float partialTick) {
        // 0) Clear any quaternion override left on the base parts from a
        //    previous frame before applying our pose tracks.
        PoseRenderApplier.resetScale(model.head);
        // Base parts only lose the quaternion override here. Their Euler, position and scale
        // fields come from setupAnim for this frame.
        PoseRenderApplier.resetScale(model.hat);
        PoseRenderApplier.resetScale(model.body);
        PoseRenderApplier.resetScale(model.rightArm);
        PoseRenderApplier.resetScale(model.leftArm);
        PoseRenderApplier.resetScale(model.rightLeg);
        PoseRenderApplier.resetScale(model.leftLeg);
        // Extracted-form sub-parts persist as ModelPart child nodes, so they
        // would otherwise keep a pose from a previous frame.
        ModelPart rightForearm = child(model.rightArm, "right_forearm");
        ModelPart leftForearm = child(model.leftArm, "left_forearm");
        ModelPart rightHand = child(rightForearm, "right_hand");
        ModelPart leftHand = child(leftForearm, "left_hand");
        ModelPart rightLowerLeg = child(model.rightLeg, "right_lower_leg");
        ModelPart leftLowerLeg = child(model.leftLeg, "left_lower_leg");
        // Reset the sub-parts to their initial pose before the current frame's
        // pose is applied below.
        PoseRenderApplier.resetToInitial(rightForearm);
        PoseRenderApplier.resetToInitial(leftForearm);
        PoseRenderApplier.resetToInitial(rightHand);
        PoseRenderApplier.resetToInitial(leftHand);
        PoseRenderApplier.resetToInitial(rightLowerLeg);
        PoseRenderApplier.resetToInitial(leftLowerLeg);
        // Overlay children (sleeves/pants) are reset to their initial pose too.
        resetOverlayChildren(model);

        // When a pose-capture is armed on this entity, snapshot the model's
        // current state onto the capture controller. Do it BEFORE applying
        // the pose tracks so the snapshot reflects the model's own animation.
        if (PoseCaptureController.INSTANCE.isCapturingEntity(entityId)) {
            // A LinkedHashMap keeps the snapshot in a fixed bone order.
            Map<String, BodyPartPose> snapshot = new LinkedHashMap<>();
            snapshot.put("head", PoseRenderApplier.capture(model.head));
            snapshot.put("hat", PoseRenderApplier.capture(model.hat));
            snapshot.put("body", PoseRenderApplier.capture(model.body));
            snapshot.put("right_arm", PoseRenderApplier.capture(model.rightArm));
            snapshot.put("left_arm", PoseRenderApplier.capture(model.leftArm));
            snapshot.put("right_leg", PoseRenderApplier.capture(model.rightLeg));
            snapshot.put("left_leg", PoseRenderApplier.capture(model.leftLeg));
            // Extracted sub-parts are captured only when the model has them.
            putIfPresent(snapshot, "right_forearm", rightForearm);
            putIfPresent(snapshot, "left_forearm", leftForearm);
            putIfPresent(snapshot, "right_hand", rightHand);
            putIfPresent(snapshot, "left_hand", leftHand);
            putIfPresent(snapshot, "right_lower_leg", rightLowerLeg);
            putIfPresent(snapshot, "left_lower_leg", leftLowerLeg);
            // offerFrame re-checks the armed id, so a capture disarmed since the check above is
            // dropped.
            PoseCaptureController.INSTANCE.offerFrame(entityId, snapshot);
        }

        Map<String, com.mivefen.flashreplay.actor.BodyPartPose> pose =
            PoseTrackApplier.poseFor(entityId, partialTick);
        if (pose == null) {
            // A missing track is treated as empty, so parent overrides can still run.
            pose = Map.of();
        }
        // Parent overrides alone are enough to continue, even without any
        // per-frame pose tracks.
        if (pose.isEmpty() && PoseTrackApplier.parentOverridesFor(entityId).isEmpty()) {
            return;
        }
        PoseRenderApplier.apply(pose.get("head"), model.head);
        // The hat takes only visibility from its track. Its pose stays as setupAnim left it.
        applyOverlayVisibility(pose.get("hat"), model.hat);
        PoseRenderApplier.apply(pose.get("body"), model.body);
        PoseRenderApplier.apply(pose.get("right_arm"), model.rightArm);
        PoseRenderApplier.apply(pose.get("left_arm"), model.leftArm);
        PoseRenderApplier.apply(pose.get("right_leg"), model.rightLeg);
        PoseRenderApplier.apply(pose.get("left_leg"), model.leftLeg);
        // A null sub-part makes apply a no-op, so these calls are harmless on vanilla models.
        PoseRenderApplier.apply(pose.get("right_forearm"), rightForearm);
        PoseRenderApplier.apply(pose.get("left_forearm"), leftForearm);
        PoseRenderApplier.apply(pose.get("right_hand"), rightHand);
        PoseRenderApplier.apply(pose.get("left_hand"), leftHand);
        PoseRenderApplier.apply(pose.get("right_lower_leg"), rightLowerLeg);
        PoseRenderApplier.apply(pose.get("left_lower_leg"), leftLowerLeg);

        // Per-frame parent overrides: re-home a base bone onto another bone.
        applyReparent(model, entityId);

        syncVanillaOverlays(model);
        // Extracted-form sleeve/pants overlay children copy the just-posed base
        // sub-parts so they follow the actor.
        if (model instanceof PlayerModel playerOverlayModel) {
            // A missing sleeve forearm returns null, which makes the nested sleeve-hand sync a
            // no-op.
            ModelPart rSleeveForearm = syncOverlayChild(playerOverlayModel.rightSleeve,
                "right_sleeve_forearm", rightForearm);
            syncOverlayChild(rSleeveForearm, "right_sleeve_hand", rightHand);
            ModelPart lSleeveForearm = syncOverlayChild(playerOverlayModel.leftSleeve,
                "left_sleeve_forearm", leftForearm);
            syncOverlayChild(lSleeveForearm, "left_sleeve_hand", leftHand);
            syncOverlayChild(playerOverlayModel.rightPants, "right_pants_lower", rightLowerLeg);
            syncOverlayChild(playerOverlayModel.leftPants, "left_pants_lower", leftLowerLeg);
        }
    }

    /**
     * Re-home each keyed bone onto the keyed other bone, after the overrides
     * pass validation against the humanoid skeleton. No-op when the actor has
     * no overrides.
     */
    private static void applyReparent(HumanoidModel<?> model, int entityId) {
        Map<String, String> overrides = PoseTrackApplier.parentOverridesFor(entityId);
        if (overrides.isEmpty()) {
            return;
        }
        // Validation may drop entries. Only the returned map is applied.
        Map<String, String> validated = BoneParentOverrideValidator.validate(
            ActorSkeleton.HUMANOID, overrides);
        for (Map.Entry<String, String> e : validated.entrySet()) {
            ModelPart child = baseBone(model, e.getKey());
            ModelPart newParent = baseBone(model, e.getValue());
            // Ids with no base part, such as hat, sub-parts or unknown ids, are skipped.
            if (child != null && newParent != null) {
                PoseRenderApplier.applyReparent(child, newParent);
            }
        }
    }

    /** Resolve a canonical base bone id to its ModelPart, or null. */
    private static ModelPart baseBone(HumanoidModel<?> model, String boneId) {
        return switch (boneId) {
            case "head" -> model.head;
            case "body" -> model.body;
            case "right_arm" -> model.rightArm;
            case "left_arm" -> model.leftArm;
            case "right_leg" -> model.rightLeg;
            case "left_leg" -> model.leftLeg;
            case "hat" -> null; // hat is not a reparent target
            default -> null;
        };
    }

    /** For the hat only the per-frame visibility flag is applied. */
    private static void applyOverlayVisibility(
            @org.jetbrains.annotations.Nullable com.mivefen.flashreplay.actor.BodyPartPose pose, ModelPart overlay) {
        // A non-finite hat pose is ignored and setupAnim's visibility stands.
        if (pose == null || overlay == null || !pose.isFinite()) {
            return;
        }
        overlay.visible = pose.visible();
    }

    /** @return the named child, or null when this model has no such sub-part
     *  (e.g. a vanilla model without the extracted forearm/hand). */
    private static ModelPart child(ModelPart parent, String childId) {
        return parent != null && parent.hasChild(childId) ? parent.getChild(childId) : null;
    }

    /** Intentionally a no-op: vanilla overlay parts are not synced here. */
    static void syncVanillaOverlays(HumanoidModel<?> model) {
    }

    private static void copyPose(ModelPart target, ModelPart source) {
        // Euler, position and scale are copied, but not the quaternion override. The overlay child
        // renders from its Euler fields.
        target.loadPose(new net.minecraft.client.model.geom.PartPose(
            source.x, source.y, source.z,
            source.xRot, source.yRot, source.zRot,
            source.xScale, source.yScale, source.zScale));
    }

    /** Reset the extracted overlay children of a player model to their
     *  initial pose each frame. */
    private static void resetOverlayChildren(HumanoidModel<?> model) {
        // Only player models carry sleeve and pants overlays.
        if (!(model instanceof PlayerModel playerOverlayModel)) {
            return;
        }
        ModelPart rightSleeveForearm = child(playerOverlayModel.rightSleeve, "right_sleeve_forearm");
        ModelPart leftSleeveForearm = child(playerOverlayModel.leftSleeve, "left_sleeve_forearm");
        PoseRenderApplier.resetToInitial(rightSleeveForearm);
        PoseRenderApplier.resetToInitial(leftSleeveForearm);
        PoseRenderApplier.resetToInitial(child(rightSleeveForearm, "right_sleeve_hand"));
        PoseRenderApplier.resetToInitial(child(leftSleeveForearm, "left_sleeve_hand"));
        PoseRenderApplier.resetToInitial(child(playerOverlayModel.rightPants, "right_pants_lower"));
        PoseRenderApplier.resetToInitial(child(playerOverlayModel.leftPants, "left_pants_lower"));
    }

    /** Copy the just-posed base part's pose and visibility onto the overlay
     *  child so it follows the actor.
     *  @return the overlay part, or null when the model has no such sub-part. */
    private static ModelPart syncOverlayChild(ModelPart overlayParent, String overlayChildId, ModelPart baseChild) {
        if (overlayParent == null || !overlayParent.hasChild(overlayChildId)) {
            return null;
        }
        ModelPart overlayChild = overlayParent.getChild(overlayChildId);
        // Without a base sub-part the overlay child keeps its reset pose. It is still returned so
        // the nested hand lookup proceeds.
        if (baseChild != null) {
            copyPose(overlayChild, baseChild);
            overlayChild.visible = baseChild.visible;
        }
        return overlayChild;
    }

    private static void putIfPresent(Map<String, com.mivefen.flashreplay.actor.BodyPartPose> snapshot,
                                     String id, @org.jetbrains.annotations.Nullable ModelPart part) {
        if (part != null) {
            snapshot.put(id, PoseRenderApplier.capture(part));
        }
    }

}
