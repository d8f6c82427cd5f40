/*
 * Describes one camera rig to generate: a preset plus every parameter any preset might use,
 * checked and normalized in the compact constructor. Each static factory fills only the fields its
 * preset reads. It passes nulls, zeros, an empty prefix and a dolly factor of 1 for the rest, so
 * every instance goes through the same checks. JOML vectors are copied on the way in and again on
 * each accessor call, so neither the caller that built a request nor one reading it can change its
 * stored positions. withTrackNamePrefix derives a changed copy through the same constructor.
 */
package com.mivefen.flashreplay.cinematic.camera.rig;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.duel.DuelCameraFraming;
import com.mivefen.flashreplay.combo_options.TrackingBodyPart;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A field that a preset does not use holds null or zero. Vertigo reuses orbitCenter as its subject
 * position and fills both pose slots with its single start pose.
 */
public record CameraRigRequest(
        CameraRigPreset preset,
        int startTick,
        int endTick,
        @Nullable CameraPose startPose,
        @Nullable CameraPose endPose,
        @Nullable Vector3d orbitCenter,
        float orbitDistance,
        float startYaw,
        float endYaw,
        float pitch,
        @Nullable UUID target,
        @Nullable TrackingBodyPart trackingBodyPart,
        @Nullable Vector3d positionOffset,
        @Nullable Vector3d viewOffset,
        float yawOffset,
        float pitchOffset,
        float roll,
        @Nullable Float lensFov,
        double verticalArc,
        double vertigoDollyFactor,
        InterpolationType interpolationType,
        String trackNamePrefix,
        @Nullable Vector3d duelTargetA,
        @Nullable Vector3d duelTargetB,
        @Nullable DuelCameraFraming duelFraming,
        int duelStepTicks,
        double duelSmoothTimeSeconds
) {
    /**
     * Default duel step size in ticks and duel smoothing time in seconds; the duel factory still
     * takes both values explicitly from its caller.
     */
    public static final int DEFAULT_DUEL_STEP_TICKS = 10;
    public static final double DEFAULT_DUEL_SMOOTH_SECONDS = 0.35D;

    /**
     * Runs for every construction, including the factories and withTrackNamePrefix. Checks run top
     * to bottom, so a bad tick range is reported before any pose, lens or duel problem.
     */
    public CameraRigRequest {
        Objects.requireNonNull(preset, "preset");
        Objects.requireNonNull(interpolationType, "interpolationType");
        // Ticks must satisfy 0 <= startTick <= endTick; a zero-length span such as 20 to 20 is
        // accepted.
        if (startTick < 0) {
            throw new IllegalArgumentException("startTick must be non-negative");
        }
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must be greater than or equal to startTick");
        }
        // A single supplied pose stands for both ends, so a request given only endPose holds that
        // pose throughout. After these two checks the poses are either both null or both set.
        if (startPose != null && endPose == null) {
            endPose = startPose;
        }
        if (startPose == null && endPose != null) {
            startPose = endPose;
        }

        // Copies the caller's vectors so later changes to them don't reach this record; the
        // accessors below copy again on the way out.
        orbitCenter = orbitCenter == null ? null : new Vector3d(orbitCenter);
        positionOffset = positionOffset == null ? null : new Vector3d(positionOffset);
        viewOffset = viewOffset == null ? null : new Vector3d(viewOffset);
        // Pose FOVs and the separate lens FOV are validated independently; staticPose copies its
        // pose's FOV into lensFov, so the same value is checked more than once.
        if (startPose != null) {
            CameraPose.validateFov(startPose.fov());
        }
        if (endPose != null) {
            CameraPose.validateFov(endPose.fov());
        }
        CameraPose.validateFov(lensFov);
        // Both doubles are validated for every preset. This is why factories other than crane pass
        // 0 for verticalArc and factories other than vertigo pass 1 for the dolly factor, since 0
        // would be rejected.
        validateVerticalArc(verticalArc);
        validateVertigoDollyFactor(vertigoDollyFactor);
        // A null prefix becomes an empty string and surrounding whitespace is trimmed, so the
        // stored prefix is never null.
        trackNamePrefix = normalizePrefix(trackNamePrefix);
        // Duel targets get the same defensive copy as the other vectors before the duel checks
        // read them.
        duelTargetA = duelTargetA == null ? null : new Vector3d(duelTargetA);
        duelTargetB = duelTargetB == null ? null : new Vector3d(duelTargetB);
        // Duel fields are required only for the DUEL preset; other presets pass nulls, a step of 0
        // and a smoothing time of 0, which would fail here. For example, a duel request with
        // duelStepTicks 0 throws, while 10 ticks and 0.35 seconds pass.
        if (preset == CameraRigPreset.DUEL) {
            Objects.requireNonNull(duelTargetA, "duelTargetA");
            Objects.requireNonNull(duelTargetB, "duelTargetB");
            Objects.requireNonNull(duelFraming, "duelFraming");
            if (duelStepTicks <= 0) {
                throw new IllegalArgumentException("duelStepTicks must be positive");
            }
            validateDuelSmoothTime(duelSmoothTimeSeconds);
        }
    }

    /**
     * Holds one pose over the whole span: the same pose fills both ends and its FOV becomes the
     * lens FOV. The FOV is validated here too, so a bad value fails inside this factory's call.
     */
    public static CameraRigRequest staticPose(int startTick, int endTick, CameraPose pose, InterpolationType interpolationType) {
        Objects.requireNonNull(pose, "pose");
        CameraPose.validateFov(pose.fov());
        return new CameraRigRequest(CameraRigPreset.STATIC, startTick, endTick, pose, pose, null, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, pose.fov(), 0D, 1D, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Moves between two explicit poses that must both be non-null; the lens FOV is left null.
     */
    public static CameraRigRequest dolly(int startTick, int endTick, CameraPose startPose, CameraPose endPose, InterpolationType interpolationType) {
        Objects.requireNonNull(startPose, "startPose");
        Objects.requireNonNull(endPose, "endPose");
        CameraPose.validateFov(startPose.fov());
        CameraPose.validateFov(endPose.fov());
        return new CameraRigRequest(CameraRigPreset.DOLLY, startTick, endTick, startPose, endPose, null, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, null, 0D, 1D, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Same field layout and checks as dolly; it differs only in the preset tag it stores.
     */
    public static CameraRigRequest push(int startTick, int endTick, CameraPose startPose, CameraPose endPose, InterpolationType interpolationType) {
        Objects.requireNonNull(startPose, "startPose");
        Objects.requireNonNull(endPose, "endPose");
        CameraPose.validateFov(startPose.fov());
        CameraPose.validateFov(endPose.fov());
        return new CameraRigRequest(CameraRigPreset.PUSH, startTick, endTick, startPose, endPose, null, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, null, 0D, 1D, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Unlike dolly and push, both poses must carry an FOV, and this is checked for null before the
     * range check. A start pose with a null FOV throws with the dolly-zoom message.
     */
    public static CameraRigRequest dollyZoom(int startTick, int endTick, CameraPose startPose, CameraPose endPose, InterpolationType interpolationType) {
        Objects.requireNonNull(startPose, "startPose");
        Objects.requireNonNull(endPose, "endPose");
        if (startPose.fov() == null || endPose.fov() == null) {
            throw new IllegalArgumentException("dolly zoom requires start and end FOV");
        }
        CameraPose.validateFov(startPose.fov());
        CameraPose.validateFov(endPose.fov());
        return new CameraRigRequest(CameraRigPreset.DOLLY_ZOOM, startTick, endTick, startPose, endPose, null, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, null, 0D, 1D, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Describes the camera by orbit parameters rather than poses: a center, a distance, start and
     * end yaw, and a fixed pitch, with both pose slots left null. The center is null-checked
     * inline while the argument list is built.
     */
    public static CameraRigRequest orbit(int startTick, int endTick, Vector3d center, float distance, float startYaw, float endYaw, float pitch, @Nullable Float lensFov, InterpolationType interpolationType) {
        CameraPose.validateFov(lensFov);
        return new CameraRigRequest(CameraRigPreset.ORBIT, startTick, endTick, null, null, Objects.requireNonNull(center, "center"), distance, startYaw, endYaw, pitch, null, null, null, null, 0F, 0F, 0F, lensFov, 0D, 1D, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Delegates to tracking with the caller's body part, offsets and angles unchanged.
     */
    public static CameraRigRequest follow(int startTick, int endTick, UUID target, TrackingBodyPart trackingBodyPart, Vector3d positionOffset, Vector3d viewOffset, float yawOffset, float pitchOffset, float roll, @Nullable Float lensFov, InterpolationType interpolationType) {
        return tracking(CameraRigPreset.FOLLOW, startTick, endTick, target, trackingBodyPart, positionOffset, viewOffset, yawOffset, pitchOffset, roll, lensFov, interpolationType);
    }

    /**
     * Fills the general over-shoulder factory with fixed defaults: position offset (-1.25, 0.25,
     * -3.5), zero view offset, yaw offset 8, pitch offset -2 and no roll.
     */
    public static CameraRigRequest overShoulder(int startTick, int endTick, UUID target, @Nullable Float lensFov, InterpolationType interpolationType) {
        return overShoulder(
            startTick,
            endTick,
            target,
            new Vector3d(-1.25D, 0.25D, -3.5D),
            new Vector3d(),
            8F,
            -2F,
            0F,
            lensFov,
            interpolationType
        );
    }

    /**
     * Always tracks the HEAD body part; only the offsets, roll, lens and interpolation vary.
     */
    public static CameraRigRequest overShoulder(int startTick, int endTick, UUID target, Vector3d positionOffset, Vector3d viewOffset, float yawOffset, float pitchOffset, float roll, @Nullable Float lensFov, InterpolationType interpolationType) {
        return tracking(CameraRigPreset.OVER_SHOULDER, startTick, endTick, target, TrackingBodyPart.HEAD, positionOffset, viewOffset, yawOffset, pitchOffset, roll, lensFov, interpolationType);
    }

    /**
     * Fills the general top-down factory with fixed defaults: zero position offset, view offset
     * (0, 0, 12), pitch offset 90, and no yaw offset or roll.
     */
    public static CameraRigRequest topDown(int startTick, int endTick, UUID target, @Nullable Float lensFov, InterpolationType interpolationType) {
        return topDown(
            startTick,
            endTick,
            target,
            new Vector3d(),
            new Vector3d(0D, 0D, 12D),
            0F,
            90F,
            0F,
            lensFov,
            interpolationType
        );
    }

    /**
     * Always tracks the ROOT body part.
     */
    public static CameraRigRequest topDown(int startTick, int endTick, UUID target, Vector3d positionOffset, Vector3d viewOffset, float yawOffset, float pitchOffset, float roll, @Nullable Float lensFov, InterpolationType interpolationType) {
        return tracking(CameraRigPreset.TOP_DOWN, startTick, endTick, target, TrackingBodyPart.ROOT, positionOffset, viewOffset, yawOffset, pitchOffset, roll, lensFov, interpolationType);
    }

    /**
     * Accepts only the tick range: there is no pose, target or lens, and interpolation is fixed at
     * HOLD.
     */
    public static CameraRigRequest handheld(int startTick, int endTick) {
        return new CameraRigRequest(CameraRigPreset.HANDHELD, startTick, endTick, null, null, null, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, null, 0D, 1D, InterpolationType.HOLD, "", null, null, null, 0, 0D);
    }

    /**
     * Like dolly plus a verticalArc, which is checked here and again in the constructor. Only NaN
     * and infinities fail, so 0 or a negative arc is accepted.
     */
    public static CameraRigRequest crane(int startTick, int endTick, CameraPose startPose, CameraPose endPose, double verticalArc, InterpolationType interpolationType) {
        Objects.requireNonNull(startPose, "startPose");
        Objects.requireNonNull(endPose, "endPose");
        CameraPose.validateFov(startPose.fov());
        CameraPose.validateFov(endPose.fov());
        validateVerticalArc(verticalArc);
        return new CameraRigRequest(CameraRigPreset.CRANE, startTick, endTick, startPose, endPose, null, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, null, verticalArc, 1D, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Fills both pose slots with the one start pose and stores the subject in orbitCenter. The
     * start pose must have an FOV, and dollyFactor must be a positive finite ratio: 0.5 passes,
     * while 0 or -1 throws.
     */
    public static CameraRigRequest vertigo(int startTick, int endTick, CameraPose startPose, Vector3d subject, double dollyFactor, InterpolationType interpolationType) {
        Objects.requireNonNull(startPose, "startPose");
        Objects.requireNonNull(subject, "subject");
        if (startPose.fov() == null) {
            throw new IllegalArgumentException("vertigo requires a start FOV");
        }
        CameraPose.validateFov(startPose.fov());
        validateVertigoDollyFactor(dollyFactor);
        return new CameraRigRequest(CameraRigPreset.VERTIGO, startTick, endTick, startPose, startPose, subject, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, null, 0D, dollyFactor, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Shared builder for follow, over-shoulder and top-down requests. The target, body part and
     * both offset vectors must be non-null and are checked inline in argument order. The pose and
     * orbit fields stay empty.
     */
    private static CameraRigRequest tracking(CameraRigPreset preset, int startTick, int endTick, UUID target, TrackingBodyPart trackingBodyPart, Vector3d positionOffset, Vector3d viewOffset, float yawOffset, float pitchOffset, float roll, @Nullable Float lensFov, InterpolationType interpolationType) {
        CameraPose.validateFov(lensFov);
        return new CameraRigRequest(preset, startTick, endTick, null, null, null, 0F, 0F, 0F, 0F, Objects.requireNonNull(target, "target"), Objects.requireNonNull(trackingBodyPart, "trackingBodyPart"), Objects.requireNonNull(positionOffset, "positionOffset"), Objects.requireNonNull(viewOffset, "viewOffset"), yawOffset, pitchOffset, roll, lensFov, 0D, 1D, interpolationType, "", null, null, null, 0, 0D);
    }

    /**
     * Only null-checks its objects itself. Because the preset is DUEL, the constructor enforces a
     * positive stepTicks and a finite smoothTimeSeconds.
     */
    public static CameraRigRequest duel(int startTick, int endTick, Vector3d targetA, Vector3d targetB, DuelCameraFraming framing, int stepTicks, double smoothTimeSeconds, InterpolationType interpolationType) {
        Objects.requireNonNull(targetA, "targetA");
        Objects.requireNonNull(targetB, "targetB");
        Objects.requireNonNull(framing, "framing");
        return new CameraRigRequest(CameraRigPreset.DUEL, startTick, endTick, null, null, null, 0F, 0F, 0F, 0F, null, null, null, null, 0F, 0F, 0F, null, 0D, 1D, interpolationType, "", targetA, targetB, framing, stepTicks, smoothTimeSeconds);
    }

    /**
     * Rebuilds through the canonical constructor, so the new prefix is trimmed or defaulted and
     * every other check reruns. The vector fields are read directly and copied again by the
     * constructor.
     */
    public CameraRigRequest withTrackNamePrefix(String trackNamePrefix) {
        return new CameraRigRequest(preset, startTick, endTick, startPose, endPose, orbitCenter, orbitDistance, startYaw, endYaw, pitch, target, trackingBodyPart, positionOffset, viewOffset, yawOffset, pitchOffset, roll, lensFov, verticalArc, vertigoDollyFactor, interpolationType, trackNamePrefix, duelTargetA, duelTargetB, duelFraming, duelStepTicks, duelSmoothTimeSeconds);
    }

    /**
     * Returns a new copy on each call, so a caller that mutates the result leaves the request
     * unchanged; a null center stays null.
     */
    @Override
    @Nullable
    public Vector3d orbitCenter() {
        return orbitCenter == null ? null : new Vector3d(orbitCenter);
    }

    @Override
    @Nullable
    public Vector3d positionOffset() {
        return positionOffset == null ? null : new Vector3d(positionOffset);
    }

    @Override
    @Nullable
    public Vector3d viewOffset() {
        return viewOffset == null ? null : new Vector3d(viewOffset);
    }

    /**
     * The duel target accessors follow the same copy-on-read rule as orbitCenter.
     */
    @Nullable
    public Vector3d duelTargetA() {
        return duelTargetA == null ? null : new Vector3d(duelTargetA);
    }

    @Nullable
    public Vector3d duelTargetB() {
        return duelTargetB == null ? null : new Vector3d(duelTargetB);
    }

    /**
     * For example, "  shot " becomes "shot" and null becomes an empty string.
     */
    private static String normalizePrefix(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Rejects NaN and infinities only; zero and negative arcs pass.
     */
    private static void validateVerticalArc(double verticalArc) {
        if (Double.isNaN(verticalArc) || Double.isInfinite(verticalArc)) {
            throw new IllegalArgumentException("verticalArc must be finite");
        }
    }

    /**
     * Rejects NaN, infinities, zero and negatives; 1 is the value the factories other than vertigo
     * pass.
     */
    private static void validateVertigoDollyFactor(double dollyFactor) {
        if (Double.isNaN(dollyFactor) || Double.isInfinite(dollyFactor) || dollyFactor <= 0D) {
            throw new IllegalArgumentException("vertigo dolly factor must be a positive, finite ratio");
        }
    }

    /**
     * Rejects only NaN and infinities; any finite value passes this check.
     */
    private static void validateDuelSmoothTime(double smoothTimeSeconds) {
        if (Double.isNaN(smoothTimeSeconds) || Double.isInfinite(smoothTimeSeconds)) {
            throw new IllegalArgumentException("duel smoothing time must be finite");
        }
    }
}
