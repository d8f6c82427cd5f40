/*
 * After Epic Fight's humanoid renderer sets joint transforms, layers the replay's authored bone
 * rotations onto Epic Fight's pose. ensureEfApi resolves Epic Fight's classes once by reflection
 * and caches the needed methods plus a MatrixOperation proxy. If that fails, the hook stays off.
 * For each mapped bone, the rotation of its validated new parent is composed onto the matching
 * joint, followed by the bone's own rotation. All errors are swallowed.
 */
package com.mivefen.flashreplay.mixin.compat.epicfight;

import com.mivefen.flashreplay.actor.BodyPartPose;
import com.mivefen.flashreplay.actor.playback.PoseTrackApplier;
import com.mivefen.flashreplay.actor.skeleton.ActorSkeleton;
import com.mivefen.flashreplay.actor.skeleton.BoneParentOverrideValidator;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("epicfight")
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer", remap = false)
public abstract class MixinEpicFightHumanoidPose {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/ef-pose");

    /**
     * Keys are the replay's bone names and values are Epic Fight joint names. Only these fifteen
     * bones are applied; other authored bones are ignored.
     */
    private static final Map<String, String> BONE_TO_JOINT = Map.ofEntries(
            Map.entry("head", "Head"),
            Map.entry("body", "Chest"),
            Map.entry("pelvis", "Torso"),
            Map.entry("right_shoulder", "Shoulder_R"),
            Map.entry("left_shoulder", "Shoulder_L"),
            Map.entry("right_arm", "Arm_R"),
            Map.entry("left_arm", "Arm_L"),
            Map.entry("right_forearm", "Elbow_R"),
            Map.entry("left_forearm", "Elbow_L"),
            Map.entry("right_hand", "Hand_R"),
            Map.entry("left_hand", "Hand_L"),
            Map.entry("right_leg", "Thigh_R"),
            Map.entry("left_leg", "Thigh_L"),
            Map.entry("right_lower_leg", "Leg_R"),
            Map.entry("left_lower_leg", "Leg_L")
    );

    /**
     * efApiResolved records that resolution ran, whether it worked or not, and efApiOk records the
     * outcome. efApiOk and the method fields are written before efApiResolved, so a reader on the
     * unlocked fast path that sees it true also sees them.
     */
    private static volatile boolean efApiResolved = false;
    private static volatile boolean efApiOk = false;
    private static volatile Method poseOrElseEmpty;
    private static volatile Method jointRotation;
    private static volatile Method jointFrontResult;
    private static volatile Method patchGetOriginal;
    private static volatile Object matrixMul;

    @Inject(method = "setJointTransforms",
            at = @At("RETURN"),
            require = 0, remap = false)
    private void flashReplay$applyActorPose(@Coerce Object entityPatch,
                                            @Coerce Object armature,
                                            @Coerce Object pose,
                                            float partialTick,
                                            CallbackInfo ci) {
        try {
            if (!ensureEfApi()) return;
            Object original = patchGetOriginal.invoke(entityPatch);
            if (!(original instanceof Entity entity)) return;
            Map<String, BodyPartPose> authored = PoseTrackApplier.poseFor(entity.getId(), partialTick);
            // The validated map links a child bone to its new parent bone.
            Map<String, String> reparent = BoneParentOverrideValidator.validate(ActorSkeleton.BIPED,
                    PoseTrackApplier.parentOverridesFor(entity.getId()));
            // When neither authored poses nor reparenting exist, the joints are left as Epic Fight
            // set them.
            if ((authored == null || authored.isEmpty()) && reparent.isEmpty()) return;
            Map<String, BodyPartPose> poses = authored == null ? Map.of() : authored;
            for (Map.Entry<String, String> bone : BONE_TO_JOINT.entrySet()) {
                BodyPartPose part = poses.get(bone.getKey());
                String newParentBone = reparent.get(bone.getKey());
                // For example, with reparent {right_hand: body} and a pose only for body, the
                // Hand_R joint receives just body's rotation.
                BodyPartPose parentPart = newParentBone == null ? null : poses.get(newParentBone);
                if (part == null && parentPart == null) continue;
                Object jointTransform = poseOrElseEmpty.invoke(pose, bone.getValue());
                // The parent's rotation is composed before the bone's own. Swapping the two calls
                // changes the result, because rotations don't commute.
                if (parentPart != null) composeRotation(jointTransform, parentPart);
                if (part != null) composeRotation(jointTransform, part);
            }
        } catch (Throwable ignored) {
        }
    }

    private static void composeRotation(Object jointTransform, BodyPartPose part) throws Exception {
        // Normalized so that the rotation transform is built from a unit quaternion.
        Quaternionf rotation = part.resolvedQuaternion();
        rotation.normalize();
        Object rotationTransform = jointRotation.invoke(null, rotation);
        jointFrontResult.invoke(jointTransform, rotationTransform, matrixMul);
    }

    private static boolean ensureEfApi() {
        if (efApiResolved) return efApiOk;
        // Double-checked so that only one thread resolves, and later calls take the unlocked path.
        synchronized (MixinEpicFightHumanoidPose.class) {
            if (efApiResolved) return efApiOk;
            try {
                ClassLoader cl = MixinEpicFightHumanoidPose.class.getClassLoader();
                // Passing initialize = false loads the classes without running their static
                // initializers.
                Class<?> jointTransform = Class.forName("yesman.epicfight.api.animation.JointTransform", false, cl);
                Class<?> poseClass = Class.forName("yesman.epicfight.api.animation.Pose", false, cl);
                Class<?> matrixOperation = Class.forName("yesman.epicfight.api.utils.math.MatrixOperation", false, cl);
                Class<?> openMatrix = Class.forName("yesman.epicfight.api.utils.math.OpenMatrix4f", false, cl);
                Class<?> entityPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch", false, cl);

                jointRotation = jointTransform.getMethod("rotation", Quaternionf.class);
                poseOrElseEmpty = poseClass.getMethod("orElseEmpty", String.class);
                jointFrontResult = jointTransform.getMethod("frontResult", jointTransform, matrixOperation);
                patchGetOriginal = entityPatch.getMethod("getOriginal");
                Method mul = openMatrix.getMethod("mul", openMatrix, openMatrix, openMatrix);
                // Implements MatrixOperation by forwarding each call's arguments to the static
                // three-argument OpenMatrix4f.mul.
                matrixMul = Proxy.newProxyInstance(
                        cl, new Class<?>[]{matrixOperation},
                        (proxy, method, args) -> mul.invoke(null, args));
                efApiOk = true;
                LOG.info("[Flash Replay] Epic Fight pose hook active (joint transforms)");
            } catch (Throwable t) {
                efApiOk = false;
                LOG.info("[Flash Replay] Epic Fight pose hook disabled ({})", t.toString());
            }
            // Set after either outcome, so a failed resolution is never retried.
            efApiResolved = true;
            return efApiOk;
        }
    }
}
