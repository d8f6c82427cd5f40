/*
 * Poses the right arm of Epic Fight humanoid models while an entity holds and uses an eypipes pipe
 * or cigar, running after Epic Fight's joint-transform setup. Both mods are reached only through
 * reflection: two lazy loaders resolve their classes and methods into shared volatile static
 * fields, and the hook returns early until both report success. The hook gets the entity from the
 * patch, checks its hands and use state, turns use ticks into a pitch and yaw, and applies that
 * rotation to the pose's Arm_R joint. It then passes the same angles to eypipes' arm tracker,
 * while each path that skips the pose after finding the entity clears that tracker entry instead.
 */
package com.mivefen.flashreplay.mixin.compat.eypipes;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When eypipes is loaded, hook Epic Fight's humanoid joint-transform setup to pose the pipe arm.
 *
 * <p>After {@code setJointTransforms} finishes, apply the per-tick pipe rotation to the
 * {@code Arm_R} joint of the pose. Also calls eypipes' {@code setArmPosition} so arm pitch is correct.
 *
 * <p><b>Entity lookup:</b> {@code EntityPatch.getOriginal()} returns the actual
 * {@link LivingEntity}, so it works for both real players and fake replay entities.
 */
@IfModLoaded("eypipes")
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.patched.entity.PHumanoidRenderer", remap = false)
public abstract class MixinEpicFightEypipesArm {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/ef-pipe");

    /**
     * Timing is in ticks: the arm stays still for the first 5 use ticks, then reaches full
     * rotation 20 ticks later, at tick 25.
     */
    private static final float PIPE_START_DELAY = 5.0f;
    private static final float PIPE_ANIMATION_DURATION = 20.0f;
    /**
     * Full-pose rotations in radians, scaled by the animation progress; both are negative, so the
     * arm turns in the negative X and Y directions.
     */
    private static final float PIPE_PITCH = -1.5f;
    private static final float PIPE_YAW = -0.5f;

    /**
     * Tri-state cache: null means eypipes has not been probed yet, while TRUE or FALSE is the
     * final answer and is never probed again.
     */
    private static volatile Boolean eypipesLoaded = null;
    private static volatile Class<?> pipeItemClass;
    private static volatile Class<?> cigarItemClass;
    private static volatile java.lang.reflect.Method setArmPosition;
    private static volatile java.lang.reflect.Method removeArmPosition;

    /**
     * Set only after every Epic Fight handle below has resolved; unlike the eypipes flag, a failed
     * load leaves it false, so loading is attempted again on the next call.
     */
    private static volatile boolean efApiLoaded = false;
    private static volatile java.lang.reflect.Method jtRotationFactory;
    private static volatile java.lang.reflect.Method poseOrElseEmpty;
    private static volatile java.lang.reflect.Method jtFrontResult;
    /**
     * Dynamic proxy implementing Epic Fight's MatrixOperation interface, built in the Epic Fight
     * loader.
     */
    private static volatile Object matrixOperationMul;
    private static volatile java.lang.reflect.Method patchGetOriginal;

    /**
     * Counters used only to rate-limit log lines: each path logs on its first occurrence and then
     * at every fixed multiple.
     */
    private static final AtomicInteger HIT_COUNT = new AtomicInteger(0);
    private static final AtomicInteger SKIP_NOT_PIPE = new AtomicInteger(0);
    private static final AtomicInteger SKIP_NOT_USING = new AtomicInteger(0);
    private static final AtomicInteger SKIP_NULL_ENTITY = new AtomicInteger(0);

    @Inject(method = "setJointTransforms", at = @At("RETURN"), require = 0, remap = false)
    @SuppressWarnings("checkstyle:ParameterName")
    private void flashReplay$applyPipeArmPose(
        @Coerce Object entityPatch, @Coerce Object armature, @Coerce Object pose,
        float partialTick, CallbackInfo ci) {
        // The whole body sits inside a Throwable catch, so no reflection or render error escapes
        // into Epic Fight's renderer.
        try {
            // Order matters: the eypipes check fills the item classes and tracker methods, the
            // Epic Fight check fills the pose handles, and both sets are dereferenced below.
            if (!ensureEypipesLoaded()) return;
            if (!ensureEpicFightApiLoaded()) return;

            LivingEntity living = null;
            try {
                // Any failure, or an original that is not a LivingEntity, leaves living null,
                // which is handled as a skip.
                Object original = patchGetOriginal.invoke(entityPatch);
                if (original instanceof LivingEntity le) living = le;
            } catch (Throwable ignored) {}

            if (living == null) {
                int n = SKIP_NULL_ENTITY.incrementAndGet();
                // Logs the 1st, 2000th, 4000th and so on of these skips.
                if (n == 1 || n % 2000 == 0)
                    LOG.info("ef-pipe skip: null entity (n={})", n);
                return;
            }

            // The main hand is checked first; the off hand is looked at only when the main hand
            // holds neither a pipe nor a cigar.
            ItemStack stack = living.getItemInHand(InteractionHand.MAIN_HAND);
            boolean isPipe = pipeItemClass.isInstance(stack.getItem())
                || cigarItemClass.isInstance(stack.getItem());
            if (!isPipe) {
                stack = living.getItemInHand(InteractionHand.OFF_HAND);
                isPipe = pipeItemClass.isInstance(stack.getItem())
                    || cigarItemClass.isInstance(stack.getItem());
            }

            if (!isPipe) {
                int n = SKIP_NOT_PIPE.incrementAndGet();
                if (n == 1 || n % 5000 == 0)
                    LOG.info("ef-pipe skip: no pipe in hands entity={} (n={})", living.getId(), n);
                // Clearing the tracker when no pipe is held keeps eypipes from keeping an old arm
                // position for this entity.
                callRemoveArmPosition(living);
                return;
            }

            boolean inReplay = ReplayContext.isActive();
            // Animation is entity state, not player input: use entity getters directly so a
            // pipe raised in an earlier tick keeps the arm extended on ticks with no new press.
            // During replay, guarantee the animation plays even when entity state is absent.
            boolean activelyUsing = living.isUsingItem();
            int ticksUsing = living.getTicksUsingItem();
            boolean using;
            int effectiveTicks;
            // Outside replay the entity's own use state decides; in replay the pose is always
            // applied.
            if (!inReplay) {
                using = activelyUsing;
                effectiveTicks = ticksUsing;
            } else {
                using = true;
                // In replay with no use state at all, ticks become 5 + 20 = 25, which gives full
                // progress; otherwise the recorded ticks are used, so isUsingItem true with 0
                // ticks gives progress 0.
                effectiveTicks = (activelyUsing || ticksUsing > 0) ? ticksUsing : (int) PIPE_START_DELAY + (int) PIPE_ANIMATION_DURATION;
            }
            if (!using) {
                int n = SKIP_NOT_USING.incrementAndGet();
                if (n == 1 || n % 5000 == 0)
                    LOG.info("ef-pipe skip: pipe held but not using activelyUsing={} ticks={} "
                            + "entity={} (n={})",
                        activelyUsing, ticksUsing, living.getId(), n);
                callRemoveArmPosition(living);
                return;
            }

            Minecraft mc = Minecraft.getInstance();
            // The local player in first-person view gets no third-person arm pose; its tracker
            // entry is cleared instead.
            if (mc != null && mc.options != null && mc.options.getCameraType() != null
                && mc.options.getCameraType().isFirstPerson()
                && living == mc.player) {
                callRemoveArmPosition(living);
                return;
            }

            // Progress is (ticks - 5) / 20 clamped to [0, 1]: 15 ticks gives 0.5, so xRot = -0.75
            // and yRot = -0.25, while 30 ticks clamps to 1.0 for the full -1.5 and -0.5.
            float raw = Math.max(0.0f,
                (effectiveTicks - PIPE_START_DELAY) / PIPE_ANIMATION_DURATION);
            float progress = Math.min(1.0f, raw);
            float xRot = progress * PIPE_PITCH;
            float yRot = progress * PIPE_YAW;

            // JOML post-multiplies, so the quaternion is the Y rotation times the X rotation.
            Quaternionf rotation = new Quaternionf().rotateY(yRot).rotateX(xRot);

            // Fetches the Arm_R joint through orElseEmpty, then combines it via frontResult with a
            // rotation-only JointTransform, using the proxied mul operation.
            Object jointTransform = poseOrElseEmpty.invoke(pose, "Arm_R");
            Object rotationTransform = jtRotationFactory.invoke(null, rotation);
            jtFrontResult.invoke(jointTransform, rotationTransform, matrixOperationMul);

            // The same angles go to eypipes so its own arm pitch matches the Epic Fight pose.
            callSetArmPosition(living, xRot, yRot);

            int n = HIT_COUNT.incrementAndGet();
            if (n == 1 || n % 500 == 0) {
                LOG.info(
                    "EF pipe-arm pose applied: entity={} progress={} xRot={} yRot={} (n={})",
                    living.getId(), progress, xRot, yRot, n);
            }
        } catch (Throwable ignored) {}
    }

    // ---- eypipes detection ----

    private static boolean ensureEypipesLoaded() {
        // Double-checked lock: the volatile read outside the lock serves the common case, and the
        // second read inside it stops two threads from probing at once.
        Boolean loaded = eypipesLoaded;
        if (loaded != null) return loaded;
        synchronized (MixinEpicFightEypipesArm.class) {
            loaded = eypipesLoaded;
            if (loaded != null) return loaded;
            try {
                // Classes are looked up without initialising them; any missing class or method
                // lands in the catch and disables the hook for good.
                ClassLoader cl = MixinEpicFightEypipesArm.class.getClassLoader();
                pipeItemClass = Class.forName("frenk.eypipes.item.PipeItem", false, cl);
                cigarItemClass = Class.forName("frenk.eypipes.item.CigarItem", false, cl);
                Class<?> tracker = Class.forName(
                    "frenk.eypipes.util.ArmAnimationTracker", false, cl);
                setArmPosition = tracker.getMethod("setArmPosition",
                    LivingEntity.class, float.class, float.class);
                removeArmPosition = tracker.getMethod("removeArmPosition", LivingEntity.class);
                eypipesLoaded = Boolean.TRUE;
                LOG.info("eypipes detected — Epic Fight pipe-arm pose hook ACTIVE");
            } catch (Throwable t) {
                eypipesLoaded = Boolean.FALSE;
                LOG.info("eypipes not present — Epic Fight pipe-arm pose hook DISABLED ({})",
                    t.toString());
            }
            return eypipesLoaded;
        }
    }

    // ---- Epic Fight API loading ----

    private static boolean ensureEpicFightApiLoaded() {
        // Same double-checked pattern as the eypipes loader, but keyed on a flag that turns true
        // only on full success.
        if (efApiLoaded) return true;
        synchronized (MixinEpicFightEypipesArm.class) {
            if (efApiLoaded) return true;
            try {
                ClassLoader cl = MixinEpicFightEypipesArm.class.getClassLoader();

                Class<?> jointTransformClass = Class.forName(
                    "yesman.epicfight.api.animation.JointTransform", false, cl);
                jtRotationFactory = jointTransformClass.getMethod("rotation", Quaternionf.class);

                Class<?> poseClass = Class.forName(
                    "yesman.epicfight.api.animation.Pose", false, cl);
                poseOrElseEmpty = poseClass.getMethod("orElseEmpty", String.class);

                Class<?> matrixOperation = Class.forName(
                    "yesman.epicfight.api.utils.math.MatrixOperation", false, cl);
                jtFrontResult = jointTransformClass.getMethod(
                    "frontResult", jointTransformClass, matrixOperation);

                Class<?> openMatrix = Class.forName(
                    "yesman.epicfight.api.utils.math.OpenMatrix4f", false, cl);
                java.lang.reflect.Method mul = openMatrix.getMethod(
                    "mul", openMatrix, openMatrix, openMatrix);
                // The proxy handler forwards whatever method is called on it, with its arguments,
                // to the static OpenMatrix4f.mul(a, b, c), so frontResult gets a multiply
                // operation without compiling against Epic Fight.
                matrixOperationMul = java.lang.reflect.Proxy.newProxyInstance(
                    cl, new Class<?>[]{ matrixOperation },
                    (proxy, method, args) -> mul.invoke(null, args));

                // EntityPatch.getOriginal() returns the LivingEntity directly,
                // no world lookup needed.
                Class<?> entityPatch = Class.forName(
                    "yesman.epicfight.world.capabilities.entitypatch.EntityPatch", false, cl);
                patchGetOriginal = entityPatch.getMethod("getOriginal");

                efApiLoaded = true;
                LOG.info("Epic Fight API loaded for pipe-arm hook (MatrixOperation proxy created)");
                return true;
            } catch (Throwable t) {
                LOG.warn("Failed to load Epic Fight API for pipe-arm hook: {}", t.toString());
                return false;
            }
        }
    }

    // ---- reflection helpers ----

    private static void callSetArmPosition(LivingEntity entity, float xRot, float yRot) {
        try {
            // The null check covers the case where the eypipes handles were never filled; the
            // static method is invoked with a null receiver and failures are swallowed.
            if (setArmPosition != null) setArmPosition.invoke(null, entity, xRot, yRot);
        } catch (Throwable ignored) {}
    }

    private static void callRemoveArmPosition(LivingEntity entity) {
        try {
            if (removeArmPosition != null) removeArmPosition.invoke(null, entity);
        } catch (Throwable ignored) {}
    }
}
