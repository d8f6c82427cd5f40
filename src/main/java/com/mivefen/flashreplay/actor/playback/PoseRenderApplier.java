package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.ext.ModelPartQuatOverrideExt;

import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Applies a single {@link BodyPartPose} onto a {@link ModelPart}, one part at
 * a time.
 *
 * Pose-space note: position offsets are in ModelPart units (px), relative to
 * the part's initial pose in REPLACE mode.
 */
public final class PoseRenderApplier {

    private PoseRenderApplier() {
    }

    /**
     * Apply {@code pose} to {@code part}. Mode-aware:
     *
     * <ul>
     *   <li>DELTA — additive: rotations and position accumulate onto the
     *       values the part already holds, and any quaternion override is
     *       cleared.</li>
     *   <li>{@link BodyPartPose.Mode#REPLACE REPLACE} — absolute: snaps the
     *       part to {@link BodyPartPose#resolvedQuaternion()}; position is
     *       offset from {@link ModelPart#getInitialPose()}.</li>
     * </ul>
     *
     * <p>Scale and visibility are overwrites in both modes. {@code null} pose,
     * {@code null} part or a non-finite pose is a no-op.
     */
    public static void apply(BodyPartPose pose, ModelPart part) {
        if (pose == null || part == null) {
            return;
        }
        if (!pose.isFinite()) {
            return;
        }
        if (pose.mode() == BodyPartPose.Mode.REPLACE) {
            // Snap to an absolute orientation. Euler fields are derived from the
            // quaternion, which is also set as the override.
            Quaternionf q = pose.resolvedQuaternion();
            // Euler angles are taken in ZYX order, the same order extractLocal and matrixOf
            // rebuild rotations with, so Euler fields and override agree.
            org.joml.Vector3f e = q.getEulerAnglesZYX(new org.joml.Vector3f());
            net.minecraft.client.model.geom.PartPose initial = part.getInitialPose();
            part.xRot = e.x;
            part.yRot = e.y;
            part.zRot = e.z;
            // Position is measured from the initial pose and replaces setupAnim's offset. Initial
            // y 2 with posY 1 gives y 3.
            part.x = initial.x() + pose.posX();
            part.y = initial.y() + pose.posY();
            part.z = initial.z() + pose.posZ();
            setQuatOverride(part, q);
        } else {
            // DELTA: offset the part's current working state.
            part.xRot += pose.rotX();
            part.yRot += pose.rotY();
            part.zRot += pose.rotZ();
            part.x += pose.posX();
            part.y += pose.posY();
            part.z += pose.posZ();
            // The override is cleared so the accumulated Euler fields are what render.
            setQuatOverride(part, null);
        }
        // Scales overwrite in both modes.
        part.xScale = pose.scaleX();
        part.yScale = pose.scaleY();
        part.zScale = pose.scaleZ();
        part.visible = pose.visible();
    }

    /** Clears the part's quaternion override; no-op for a null part. */
    public static void resetScale(ModelPart part) {
        // Only the quaternion override is cleared. Rotation, position and scale are left
        // untouched.
        if (part == null) {
            return;
        }
        setQuatOverride(part, null);
    }

    /** Snap a part back to its initial pose and clear its quaternion override.
     *  No-op for a null part. */
    public static void resetToInitial(ModelPart part) {
        if (part == null) {
            return;
        }
        part.resetPose();
        setQuatOverride(part, null);
    }

    /** Read/write the quaternion override; safe to call on any ModelPart —
     *  no-ops on parts without the override extension. */
    @Nullable
    private static Quaternionf quatOverride(ModelPart part) {
        if (part instanceof ModelPartQuatOverrideExt ext) {
            return ext.flashReplay$getQuatOverride();
        }
        return null;
    }

    private static void setQuatOverride(ModelPart part, @Nullable Quaternionf q) {
        if (part instanceof ModelPartQuatOverrideExt ext) {
            ext.flashReplay$setQuatOverride(q);
        }
    }

    /**
     * Extract a part's posed local transform for {@link BoneReparentCompositor}:
     * translation in blocks (px / 16) and the rotation from the quaternion
     * override when present, else {@code rotationZYX(zRot, yRot, xRot)}.
     */
    public static BoneReparentCompositor.LocalTransform extractLocal(ModelPart part) {
        // The override is preferred because, when set, it is the orientation that renders.
        Quaternionf rot = quatOverride(part);
        if (rot == null) {
            rot = new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot);
        }
        // Pixels become blocks: x = 8 gives 0.5.
        return BoneReparentCompositor.LocalTransform.of(
            part.x / 16.0f, part.y / 16.0f, part.z / 16.0f, rot);
    }

    /**
     * Compose {@code child}'s transform with {@code newParent}'s via
     * {@link BoneReparentCompositor#composeSibling}, then write the result into
     * the child's position and Euler fields plus the quaternion override.
     */
    public static void applyReparent(ModelPart child, ModelPart newParent) {
        if (child == null || newParent == null) {
            return;
        }
        BoneReparentCompositor.LocalTransform local = BoneReparentCompositor.composeSibling(
            extractLocal(newParent), extractLocal(child));
        org.joml.Vector3f t = local.translation();
        Quaternionf q = local.rotation();
        org.joml.Vector3f euler = q.getEulerAnglesZYX(new org.joml.Vector3f());
        // The composed translation is in blocks and goes back to pixels here: 0.5 gives 8.
        child.x = t.x * 16.0f;
        child.y = t.y * 16.0f;
        child.z = t.z * 16.0f;
        child.xRot = euler.x;
        child.yRot = euler.y;
        child.zRot = euler.z;
        // Setting the override makes the child render exactly q rather than the Euler round-trip.
        setQuatOverride(child, q);
    }

    /** Capture a REPLACE-mode snapshot of {@code part}'s current state. */
    public static BodyPartPose capture(ModelPart part) {
        // The part must be non-null. Position is stored relative to the initial pose, so a REPLACE
        // apply of the capture restores it. Example: x 5, initial 3, posX 2, reapplied 3 + 2 = 5.
        net.minecraft.client.model.geom.PartPose initial = part.getInitialPose();
        return new BodyPartPose(
            part.xRot, part.yRot, part.zRot,
            part.x - initial.x(),
            part.y - initial.y(),
            part.z - initial.z(),
            part.xScale, part.yScale, part.zScale,
            part.visible,
            Optional.empty(),
            BodyPartPose.Mode.REPLACE
        );
    }
}
