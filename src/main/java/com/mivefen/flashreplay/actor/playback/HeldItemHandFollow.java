package com.mivefen.flashreplay.actor.playback;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Makes the held-item layer follow an extracted arm's forearm/hand bend by
 * post-multiplying the item's pose with an <em>anchor delta</em> computed from
 * the captured render matrices (see {@link PoseMatrixCaptureContext} for the
 * capture side).
 *
 * <p>The delta is the hand's animated transform relative to the arm, with the
 * baked (rest) arm-to-hand transform divided out. When the hand sits at its
 * rest offset the delta is the identity and the vanilla chain is unchanged.
 */
public final class HeldItemHandFollow {

    private HeldItemHandFollow() {
    }

    /**
     * Re-anchor the held-item layer onto the animated hand of the right arm if
     * {@code right}, else of the left. No-ops when the arm has no extracted
     * forearm/hand, or any matrix is missing/degenerate.
     */
    public static void followBend(PoseStack poses, ModelPart arm, boolean right) {
        // Without both the pose stack and the arm there is nothing to re-anchor, so the item keeps
        // its vanilla placement.
        if (poses == null || arm == null) {
            return;
        }
        String prefix = right ? "right_" : "left_";
        ModelPart forearm = child(arm, prefix + "forearm");
        // The hand is only looked up under the forearm. A hand attached directly to the arm is not
        // followed.
        ModelPart hand = forearm == null ? null : child(forearm, prefix + "hand");
        if (hand == null) {
            return; // vanilla model — no extracted sub-parts to follow
        }
        Matrix4f armPose = PoseMatrixCaptureContext.poseOf(arm);
        Matrix4f handPose = PoseMatrixCaptureContext.poseOf(hand);
        // Matrices exist only for parts captured inside the current PoseMatrixCaptureContext
        // window. A part not rendered yet this frame yields null and the item stays put.
        if (armPose == null || handPose == null) {
            return;
        }
        // The rest arm->hand transform: initialPose(forearm) followed by
        // initialPose(hand), in the arm's frame.
        Matrix4f bakedArmToHand = matrixOf(forearm.getInitialPose()).mul(matrixOf(hand.getInitialPose()));
        Matrix4f anchor = computeAnchorDelta(armPose, handPose, bakedArmToHand);
        if (anchor == null) {
            return;
        }
        PoseStack.Pose last = poses.last();
        // Post-multiplying applies the delta in the item's local frame, on top of the vanilla arm
        // chain already on the stack.
        last.pose().mul(anchor);
        // The normal matrix gets the matching normal transform of the delta, so item lighting
        // bends with the geometry.
        last.normal().mul(anchor.normal(new Matrix3f()));
    }

    /**
     * The anchor delta {@code inv(armPose) * handPose * inv(bakedArmToHand)}.
     *
     * <p>Returns {@code null} when any input is missing/degenerate or the result
     * is non-finite.
     */
    public static Matrix4f computeAnchorDelta(Matrix4f armPose, Matrix4f handPose, Matrix4f bakedArmToHand) {
        // All three inputs are inverted or multiplied, so a near-singular matrix would blow up the
        // result.
        if (!usable(armPose) || !usable(handPose) || !usable(bakedArmToHand)) {
            return null;
        }
        // relDelta = inv(armPose) * handPose : the hand's animated transform
        // expressed in the arm's frame.
        Matrix4f relDelta = new Matrix4f(armPose).invert().mul(handPose);
        // anchor = relDelta * inv(baked) : the deviation from the rest offset.
        Matrix4f anchor = relDelta.mul(new Matrix4f(bakedArmToHand).invert());
        // Two usable inputs can still multiply into an overflowing or degenerate product. Example:
        // if handPose equals armPose * baked, relDelta equals baked and the anchor is the
        // identity.
        return usable(anchor) ? anchor : null;
    }

    private static boolean usable(Matrix4f m) {
        if (m == null) {
            return false;
        }
        float det = m.determinant();
        // The 1e-6 floor rejects matrices too close to singular to invert. The translation column
        // is checked on its own because it moves the item directly.
        return Float.isFinite(det) && !(Math.abs(det) < 1.0e-6f)
                && Float.isFinite(m.m30()) && Float.isFinite(m.m31()) && Float.isFinite(m.m32());
    }

    private static Matrix4f matrixOf(PartPose pose) {
        Matrix4f m = new Matrix4f()
                .translate(pose.x() / 16.0f, pose.y() / 16.0f, pose.z() / 16.0f);
        // An all-zero rotation is the identity, so it is skipped.
        if (pose.xRot() != 0f || pose.yRot() != 0f || pose.zRot() != 0f) {
            m.rotateZYX(pose.zRot(), pose.yRot(), pose.xRot());
        }
        return m.scale(pose.xScale(), pose.yScale(), pose.zScale());
    }

    private static ModelPart child(ModelPart parent, String childId) {
        return parent != null && parent.hasChild(childId) ? parent.getChild(childId) : null;
    }
}
