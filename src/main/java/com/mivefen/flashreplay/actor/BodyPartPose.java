/*
 * Holds one model part's pose: Euler rotation, an optional quaternion that takes precedence over
 * those angles, a position offset, per-axis scale, visibility and a blend mode. The codec fills
 * every absent field from the same values IDENTITY uses. resolvedQuaternion, resolvedRotationZYX
 * and lerp all give the stored quaternion precedence over the per-axis angles. lerp blends two
 * poses using thread-local scratch objects. Because those objects are per thread, concurrent calls
 * need no lock, but a scratch object must never end up inside a returned pose.
 */
package com.mivefen.flashreplay.actor;

import com.mivefen.flashreplay.serialization.FlashReplayCodecs;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record BodyPartPose(float rotX,
                           float rotY,
                           float rotZ,
                           float posX,
                           float posY,
                           float posZ,
                           float scaleX,
                           float scaleY,
                           float scaleZ,
                           boolean visible,
                           Optional<Quaternionf> rotQ,
                           Mode mode) {
    public enum Mode {
        ADDITIVE,
        REPLACE;

        public static final Codec<Mode> CODEC = Codec.STRING.xmap(Mode::fromName, Enum::name);

        /**
         * valueOf is case-sensitive, so any name that is not exactly ADDITIVE or REPLACE decodes
         * as ADDITIVE instead of failing. For example, "replace" becomes ADDITIVE.
         */
        private static Mode fromName(String name) {
            try {
                return Mode.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                return ADDITIVE;
            }
        }
    }

    /**
     * Zero rotation and offset, unit scale, visible, no quaternion and additive mode. These match
     * the codec's defaults, so an empty JSON object decodes to a pose equal to this one.
     */
    public static final BodyPartPose IDENTITY = new BodyPartPose(0f, 0f, 0f,
            0f, 0f, 0f, 1f, 1f, 1f, true, Optional.empty(), Mode.ADDITIVE);

    /** Per-thread scratch space reused by lerp for resolving the endpoint rotations. */
    private static final ThreadLocal<Quaternionf> SCRATCH_A = ThreadLocal.withInitial(Quaternionf::new);
    /**
     * Second endpoint of lerp. It is kept separate from SCRATCH_A because both resolved rotations
     * must be alive at the same time for the slerp.
     */
    private static final ThreadLocal<Quaternionf> SCRATCH_B = ThreadLocal.withInitial(Quaternionf::new);
    /**
     * Only read back into plain floats within the same lerp call, so reusing it never leaks into a
     * returned pose.
     */
    private static final ThreadLocal<Vector3f> SCRATCH_EULER = ThreadLocal.withInitial(Vector3f::new);

    /**
     * Rotation-and-offset shorthand: scale is 1 on every axis, there is no quaternion and the mode
     * is ADDITIVE.
     */
    public BodyPartPose(float rotX, float rotY, float rotZ,
                        float posX, float posY, float posZ,
                        boolean visible) {
        this(rotX, rotY, rotZ, posX, posY, posZ, 1f, 1f, 1f, visible, Optional.empty(), Mode.ADDITIVE);
    }

    /**
     * Each field has a default, so partial JSON decodes. A missing "rot_q" leaves the quaternion
     * empty, and the resolvers then fall back to the per-axis angles.
     */
    public static final Codec<BodyPartPose> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.FLOAT.optionalFieldOf("rot_x", 0f).forGetter(BodyPartPose::rotX),
            Codec.FLOAT.optionalFieldOf("rot_y", 0f).forGetter(BodyPartPose::rotY),
            Codec.FLOAT.optionalFieldOf("rot_z", 0f).forGetter(BodyPartPose::rotZ),
            Codec.FLOAT.optionalFieldOf("pos_x", 0f).forGetter(BodyPartPose::posX),
            Codec.FLOAT.optionalFieldOf("pos_y", 0f).forGetter(BodyPartPose::posY),
            Codec.FLOAT.optionalFieldOf("pos_z", 0f).forGetter(BodyPartPose::posZ),
            Codec.FLOAT.optionalFieldOf("scale_x", 1f).forGetter(BodyPartPose::scaleX),
            Codec.FLOAT.optionalFieldOf("scale_y", 1f).forGetter(BodyPartPose::scaleY),
            Codec.FLOAT.optionalFieldOf("scale_z", 1f).forGetter(BodyPartPose::scaleZ),
            Codec.BOOL.optionalFieldOf("visible", true).forGetter(BodyPartPose::visible),
            FlashReplayCodecs.QUATERNIONF.optionalFieldOf("rot_q").forGetter(BodyPartPose::rotQ),
            Mode.CODEC.optionalFieldOf("mode", Mode.ADDITIVE).forGetter(BodyPartPose::mode)
    ).apply(instance, (rx, ry, rz, px, py, pz, sx, sy, sz, visible, rotQ, mode) ->
            new BodyPartPose(rx, ry, rz, px, py, pz, sx, sy, sz, visible, rotQ, mode)));

    /**
     * Rejects NaN or infinite numbers and any scale at or below zero; for example, scaleY 0 gives
     * false. Quaternion components are checked only when one is stored. Visibility and mode are
     * not checked.
     */
    public boolean isFinite() {
        if (!Float.isFinite(rotX) || !Float.isFinite(rotY) || !Float.isFinite(rotZ)
                || !Float.isFinite(posX) || !Float.isFinite(posY) || !Float.isFinite(posZ)
                || !Float.isFinite(scaleX) || !Float.isFinite(scaleY) || !Float.isFinite(scaleZ)) {
            return false;
        }
        if (scaleX <= 0f || scaleY <= 0f || scaleZ <= 0f) {
            return false;
        }
        if (rotQ.isPresent()) {
            Quaternionf q = rotQ.get();
            return Float.isFinite(q.x) && Float.isFinite(q.y) && Float.isFinite(q.z) && Float.isFinite(q.w);
        }
        return true;
    }

    /**
     * Returns the normalized stored quaternion, or one composed from the per-axis angles
     * as {@code rotationZYX(rotZ, rotY, rotX)} when none is stored.
     */
    public Quaternionf resolvedQuaternion() {
        if (rotQ.isPresent()) {
            // Copies before normalizing, so the quaternion stored in the record is never mutated.
            return new Quaternionf(rotQ.get()).normalize();
        }
        return new Quaternionf().rotationZYX(rotZ, rotY, rotX);
    }

    /**
     * Allocation-free twin of resolvedQuaternion for lerp's scratch objects. Both must resolve the
     * same way, or blended rotations would disagree with resolvedQuaternion.
     */
    private void resolveQuaternionInto(Quaternionf dest) {
        if (rotQ.isPresent()) {
            dest.set(rotQ.get()).normalize();
        } else {
            dest.rotationZYX(rotZ, rotY, rotX);
        }
    }

    /** Returns the rotation as Euler angles, derived in {@code ZYX} order from the quaternion when present. */
    public Vector3f resolvedRotationZYX() {
        // With a quaternion present, the returned angles come from it and the stored
        // rotX/rotY/rotZ are ignored.
        if (rotQ.isPresent()) {
            return rotQ.get().getEulerAnglesZYX(new Vector3f());
        }
        return new Vector3f(rotX, rotY, rotZ);
    }

    /**
     * Lerp two poses. Both endpoints are resolved to quaternions via the ZYX convention and
     * slerped; the result carries the equivalent ZYX Euler angles, plus the slerped quaternion
     * when either endpoint had one. Position and scale are interpolated linearly, visibility
     * switches at the midpoint and the mode is taken from {@code a}.
     */
    public static BodyPartPose lerp(BodyPartPose a, BodyPartPose b, float t) {
        // Out-of-range t returns an endpoint instance itself rather than a copy, so t = -0.2
        // yields a.
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        Quaternionf qa = SCRATCH_A.get();
        Quaternionf qb = SCRATCH_B.get();
        a.resolveQuaternionInto(qa);
        b.resolveQuaternionInto(qb);
        // Freshly allocated because it may become the result's rotQ; reusing a scratch quaternion
        // would let the next lerp on this thread overwrite an earlier result.
        Quaternionf out = new Quaternionf();
        qa.slerp(qb, t, out);
        Vector3f euler = out.getEulerAnglesZYX(SCRATCH_EULER.get());
        // A blend of two angle-only poses stays angle-only. If just one side has a quaternion, the
        // result carries the slerped one, which then outranks its own Euler fields.
        Optional<Quaternionf> outQ = (a.rotQ.isPresent() || b.rotQ.isPresent())
                ? Optional.of(out) : Optional.empty();
        // Example: posX 0 to 2 at t = 0.25 gives 0.5. Visibility switches at exactly t = 0.5,
        // which already picks b.visible.
        return new BodyPartPose(
                euler.x, euler.y, euler.z,
                a.posX + (b.posX - a.posX) * t,
                a.posY + (b.posY - a.posY) * t,
                a.posZ + (b.posZ - a.posZ) * t,
                a.scaleX + (b.scaleX - a.scaleX) * t,
                a.scaleY + (b.scaleY - a.scaleY) * t,
                a.scaleZ + (b.scaleZ - a.scaleZ) * t,
                t < 0.5f ? a.visible : b.visible,
                outQ,
                a.mode);
    }
}
