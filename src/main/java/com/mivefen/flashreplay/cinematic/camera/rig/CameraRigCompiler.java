/*
 * Turns one camera-rig request into a plan of keyframe tracks. `compile` switches on the preset,
 * and each branch calls one or two static builders. Each builder fills a `TreeMap` keyed by whole
 * tick with keyframes at the request's start and end ticks, plus interior ticks for crane and
 * duel. Pose-based camera keyframes have their FOV stripped with `withFov(null)`, and `lensTrack`
 * carries the FOV as its own track. `label` and `track` name every track and give it depth 0. No
 * state is kept between calls.
 */
package com.mivefen.flashreplay.cinematic.camera.rig;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.CameraPoseAdapters;
import com.mivefen.flashreplay.cinematic.camera.duel.DuelCameraBakePlanner;
import com.mivefen.flashreplay.cinematic.camera.duel.DuelCameraFraming;
import com.mivefen.flashreplay.cinematic.camera.duel.DuelCameraTargetPair;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.CameraOrbitKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraShakeKeyframe;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TrackEntityKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraOrbitKeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraShakeKeyframeType;
import com.mivefen.flashreplay.keyframe.types.FOVKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TrackEntityKeyframeType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Compiles a {@link CameraRigRequest} into a {@link GeneratedCameraPlan}.
 *
 * <p>Every preset honors {@link CameraRigRequest#startTick()} / {@link CameraRigRequest#endTick()}
 * — tracks span exactly that range; a preset that needs more structure inside the edit range (the
 * crane's mid-move apex) adds interior keyframes, it does not get its own time range.
 *
 * <p>Raw pose presets (static/dolly/push/crane/vertigo) emit a {@code CameraKeyframe} per
 * endpoint, with the FOV split off into a separate lens track.
 *
 * <p>{@link CameraRigPreset#HANDHELD} emits a {@link CameraShakeKeyframeType} track.
 * {@link CameraRigPreset#DUEL} hands off to {@link DuelCameraBakePlanner#bake} and wraps the
 * resulting poses in a {@link CameraKeyframeType} track.
 */
public final class CameraRigCompiler {

    /**
     * The clamp range is applied only by `clampFov`, which only the vertigo end FOV passes
     * through; FOV values given directly in poses or `lensFov` reach the lens track unclamped.
     */
    private static final float MIN_FOV = 1.0F;
    private static final float MAX_FOV = 110.0F;

    private CameraRigCompiler() {
    }

    /**
     * The switch covers every preset, so each request yields at least one track. When `startTick`
     * equals `endTick`, the end keyframe replaces the start keyframe under the same map key,
     * leaving one keyframe per track.
     */
    public static GeneratedCameraPlan compile(CameraRigRequest request) {
        Objects.requireNonNull(request, "request");
        List<GeneratedCameraTrack> tracks = new ArrayList<>();
        switch (request.preset()) {
            case STATIC, DOLLY, PUSH, DOLLY_ZOOM -> {
                CameraPose start = Objects.requireNonNull(request.startPose(), "startPose");
                CameraPose end = Objects.requireNonNull(request.endPose(), "endPose");
                tracks.add(cameraTrack(request, label(request, cameraLabel(request.preset())), start, end));
                // `lensTrack` throws unless both FOVs are non-null. So `DOLLY_ZOOM` requires both
                // poses to carry an FOV, while the other three presets skip the lens track only
                // when both are null and throw when exactly one is set.
                if (request.preset() == CameraRigPreset.DOLLY_ZOOM) {
                    tracks.add(lensTrack(request, label(request, "Dolly Zoom Lens"), start.fov(), end.fov()));
                } else if (start.fov() != null || end.fov() != null) {
                    tracks.add(lensTrack(request, label(request, cameraLabel(request.preset()) + " Lens"),
                            start.fov(), end.fov()));
                }
            }
            case ORBIT -> {
                tracks.add(orbitTrack(request));
                // The lens track holds one FOV for the whole range, because the same value is
                // written at both ends.
                if (request.lensFov() != null) {
                    tracks.add(lensTrack(request, label(request, "Orbit Lens"),
                            request.lensFov(), request.lensFov()));
                }
            }
            // All three tracking presets share `trackingTrack`; only their labels differ, and the
            // label helpers throw for any preset outside this branch.
            case FOLLOW, OVER_SHOULDER, TOP_DOWN -> {
                tracks.add(trackingTrack(request));
                if (request.lensFov() != null) {
                    tracks.add(lensTrack(request, label(request, trackingLensLabel(request.preset())),
                            request.lensFov(), request.lensFov()));
                }
            }
            case CRANE -> {
                CameraPose start = Objects.requireNonNull(request.startPose(), "startPose");
                CameraPose end = Objects.requireNonNull(request.endPose(), "endPose");
                tracks.add(craneTrack(request, start, end));
                if (start.fov() != null || end.fov() != null) {
                    tracks.add(lensTrack(request, label(request, "Crane Lens"), start.fov(), end.fov()));
                }
            }
            case VERTIGO -> {
                CameraPose start = Objects.requireNonNull(request.startPose(), "startPose");
                Vector3d subject = Objects.requireNonNull(request.orbitCenter(), "orbitCenter");
                // The end pose is derived rather than read from the request, so `endPose` is
                // ignored here and `startPose` must carry an FOV.
                CameraPose end = vertigoEndPose(start, subject, request.vertigoDollyFactor());
                tracks.add(cameraTrack(request, label(request, "Vertigo Camera"), start, end));
                tracks.add(lensTrack(request, label(request, "Vertigo Lens"), start.fov(), end.fov()));
            }
            // `HANDHELD` reads no poses and ignores the request's interpolation type; only ticks
            // and the name prefix matter.
            case HANDHELD -> tracks.add(handheldTrack(request));
            case DUEL -> tracks.add(duelTrack(request));
        }
        // The plan records the request's own range, which matches the end ticks every builder
        // wrote.
        return new GeneratedCameraPlan(request.preset(), request.startTick(), request.endTick(), tracks);
    }

    // --- Track builders --------------------------------------------------------------------

    private static GeneratedCameraTrack cameraTrack(CameraRigRequest request, String name,
            CameraPose start, CameraPose end) {
        // The FOV is stripped so that the camera track moves only position and angles, leaving the
        // lens to a separate FOV track.
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        keyframes.put(request.startTick(),
                CameraPoseAdapters.toCameraKeyframe(start.withFov(null), request.interpolationType()));
        keyframes.put(request.endTick(),
                CameraPoseAdapters.toCameraKeyframe(end.withFov(null), request.interpolationType()));
        return track(CameraKeyframeType.INSTANCE, name, keyframes);
    }

    /**
     * A crane move is a pose-to-pose blend plus an apex lifted off the positional midpoint by
     * {@link CameraRigRequest#verticalArc()} at the temporal midpoint. The apex keyframe is only
     * added when that midpoint tick lies strictly inside the range.
     */
    private static GeneratedCameraTrack craneTrack(CameraRigRequest request,
            CameraPose start, CameraPose end) {
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        keyframes.put(request.startTick(),
                CameraPoseAdapters.toCameraKeyframe(start.withFov(null), request.interpolationType()));
        // Integer division floors the apex toward zero. For ticks 0 and 40 the apex is at tick 20,
        // but for ticks 0 and 1 it is 0, which fails the strict test and is skipped.
        int apexTick = (request.startTick() + request.endTick()) / 2;
        if (apexTick > request.startTick() && apexTick < request.endTick()) {
            keyframes.put(apexTick,
                    CameraPoseAdapters.toCameraKeyframe(craneApexPose(start, end, request.verticalArc()),
                            request.interpolationType()));
        }
        keyframes.put(request.endTick(),
                CameraPoseAdapters.toCameraKeyframe(end.withFov(null), request.interpolationType()));
        return track(CameraKeyframeType.INSTANCE, label(request, "Crane Camera"), keyframes);
    }

    private static CameraPose craneApexPose(CameraPose start, CameraPose end, double verticalArc) {
        // The apex sits at the positional midpoint raised on y only. For example, start y 64, end
        // y 70 and `verticalArc` 10 give an apex y of 77. Yaw, pitch and roll are plain averages,
        // and the FOV is null like the other camera keyframes.
        Vector3d apex = midpoint(start.position(), end.position());
        apex.y += verticalArc;
        return new CameraPose(apex, blend(start.yaw(), end.yaw()), blend(start.pitch(), end.pitch()),
                blend(start.roll(), end.roll()), null);
    }

    /**
     * Vertigo ("dolly zoom"): the camera dollies along the start-to-subject offset, so its
     * distance to the subject scales by {@code dollyFactor}, while {@link #constantSubjectSizeFov}
     * adjusts the lens so the subject's on-screen size stays constant.
     */
    private static CameraPose vertigoEndPose(CameraPose start, Vector3d subject, double dollyFactor) {
        // Copying into a new vector keeps `start.position()` unmodified. `mul` then scales
        // `fromSubject` in place. For example, a start at (10,0,0), a subject at the origin and a
        // factor of 0.5 give an end at (5,0,0).
        Vector3d fromSubject = new Vector3d(start.position()).sub(subject);
        Vector3d endPosition = new Vector3d(subject).add(fromSubject.mul(dollyFactor));
        float startFov = Objects.requireNonNull(start.fov(), "startPose.fov");
        float endFov = constantSubjectSizeFov(startFov, dollyFactor);
        return new CameraPose(endPosition, start.yaw(), start.pitch(), start.roll(), endFov);
    }

    /**
     * {@code 2 * atan(tan(start/2) / factor)} for a pinhole camera, clamped to
     * [{@link #MIN_FOV}, {@link #MAX_FOV}].
     */
    private static float constantSubjectSizeFov(float startFov, double dollyFactor) {
        // Worked example: a 70° start with factor 0.5 gives tan(35°)≈0.700, then 1.400, then
        // atan≈54.47°, so about 108.9°. Factor 0.4 gives about 120.5°, clamped to 110. A factor of
        // 0 makes the tangent infinite, which gives 180° clamped to 110, and a negative factor
        // gives a negative angle clamped to 1.
        double halfStart = Math.toRadians(startFov) * 0.5;
        double tanEnd = Math.tan(halfStart) / dollyFactor;
        float endFov = (float) Math.toDegrees(Math.atan(tanEnd) * 2.0);
        return clampFov(endFov);
    }

    /**
     * Values inside [1, 110] pass through unchanged; NaN fails both comparisons and is returned as
     * is.
     */
    private static float clampFov(float fov) {
        if (fov < MIN_FOV) {
            return MIN_FOV;
        }
        if (fov > MAX_FOV) {
            return MAX_FOV;
        }
        return fov;
    }

    /**
     * Returns a fresh vector so the crane's apex adjustment never alters either pose's position.
     */
    private static Vector3d midpoint(Vector3d a, Vector3d b) {
        return new Vector3d((a.x + b.x) * 0.5, (a.y + b.y) * 0.5, (a.z + b.z) * 0.5);
    }

    /**
     * A plain arithmetic mean, applied separately to each angle of the crane apex.
     */
    private static float blend(float a, float b) {
        return (a + b) * 0.5F;
    }

    /**
     * Center, distance and pitch are the same at both ends, so interpolation sweeps only the yaw,
     * from `startYaw` to `endYaw`.
     */
    private static GeneratedCameraTrack orbitTrack(CameraRigRequest request) {
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        Vector3d center = Objects.requireNonNull(request.orbitCenter(), "orbitCenter");
        keyframes.put(request.startTick(), new CameraOrbitKeyframe(center, request.orbitDistance(),
                request.startYaw(), request.pitch(), request.interpolationType()));
        keyframes.put(request.endTick(), new CameraOrbitKeyframe(center, request.orbitDistance(),
                request.endYaw(), request.pitch(), request.interpolationType()));
        return track(CameraOrbitKeyframeType.INSTANCE, label(request, "Orbit Camera"), keyframes);
    }

    /**
     * Both keyframes come from identical request fields, so the tracking offsets stay constant
     * across the range.
     */
    private static GeneratedCameraTrack trackingTrack(CameraRigRequest request) {
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        keyframes.put(request.startTick(), trackingKeyframe(request));
        keyframes.put(request.endTick(), trackingKeyframe(request));
        return track(TrackEntityKeyframeType.INSTANCE, label(request, trackingCameraLabel(request.preset())), keyframes);
    }

    /**
     * Both keyframes use `HOLD`, so the start values last until the end tick. There the second and
     * fourth arguments drop to 0 while the first, third and boolean stay the same.
     */
    private static GeneratedCameraTrack handheldTrack(CameraRigRequest request) {
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        keyframes.put(request.startTick(),
                new CameraShakeKeyframe(1.4F, 0.35F, 1.8F, 0.22F, true, InterpolationType.HOLD));
        keyframes.put(request.endTick(),
                new CameraShakeKeyframe(1.4F, 0.0F, 1.8F, 0.0F, true, InterpolationType.HOLD));

        return track(CameraShakeKeyframeType.INSTANCE, label(request, "Handheld Shake"), keyframes);
    }

    /**
     * The lambda returns the same target pair for every tick, so the planner frames two fixed
     * points across the whole range.
     */
    private static GeneratedCameraTrack duelTrack(CameraRigRequest request) {
        Vector3d a = Objects.requireNonNull(request.duelTargetA(), "duelTargetA");
        Vector3d b = Objects.requireNonNull(request.duelTargetB(), "duelTargetB");
        DuelCameraFraming framing = Objects.requireNonNull(request.duelFraming(), "duelFraming");
        DuelCameraTargetPair pair = new DuelCameraTargetPair(a, b);
        List<DuelCameraBakePlanner.BakedKeyframe> baked = DuelCameraBakePlanner.bake(
                tick -> pair,
                framing,
                request.startTick(),
                request.endTick(),
                request.duelStepTicks(),
                request.duelSmoothTimeSeconds());
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        // Each baked pose loses its FOV like other camera keyframes; a later baked entry on an
        // already-used tick replaces the earlier one, and the map orders them by tick.
        for (DuelCameraBakePlanner.BakedKeyframe key : baked) {
            keyframes.put(key.tick(),
                    CameraPoseAdapters.toCameraKeyframe(key.pose().withFov(null), request.interpolationType()));
        }
        return track(CameraKeyframeType.INSTANCE, label(request, "Duel Camera"), keyframes);
    }

    /**
     * Every reference field must be non-null, and `requireNonNull` names the missing one. The same
     * request yields equal start and end keyframes.
     */
    private static TrackEntityKeyframe trackingKeyframe(CameraRigRequest request) {
        return new TrackEntityKeyframe(
                Objects.requireNonNull(request.target(), "target"),
                Objects.requireNonNull(request.trackingBodyPart(), "trackingBodyPart"),
                request.yawOffset(),
                request.pitchOffset(),
                Objects.requireNonNull(request.positionOffset(), "positionOffset"),
                Objects.requireNonNull(request.viewOffset(), "viewOffset"),
                request.roll(),
                request.interpolationType());
    }

    /**
     * Both FOVs are required, so a lens track always has keyframes at both ends; for a constant
     * lens, callers pass the same value twice.
     */
    private static GeneratedCameraTrack lensTrack(CameraRigRequest request, String name,
            @Nullable Float start, @Nullable Float end) {
        if (start == null || end == null) {
            throw new IllegalArgumentException("lens track requires start and end FOV");
        }
        TreeMap<Integer, Keyframe> keyframes = new TreeMap<>();
        keyframes.put(request.startTick(), new FOVKeyframe(start, request.interpolationType()));
        keyframes.put(request.endTick(), new FOVKeyframe(end, request.interpolationType()));
        return track(FOVKeyframeType.INSTANCE, name, keyframes);
    }

    private static GeneratedCameraTrack track(KeyframeType<?> type, String name,
            TreeMap<Integer, Keyframe> keyframes) {
        // Every generated track uses depth 0.
        return new GeneratedCameraTrack(type, name, 0, keyframes);
    }

    // --- Labels ----------------------------------------------------------------------------

    private static String label(CameraRigRequest request, String suffix) {
        // A blank prefix, including whitespace only, leaves the suffix alone; otherwise "Shot 1"
        // with "Crane Camera" gives "Shot 1 - Crane Camera".
        if (request.trackNamePrefix().isBlank()) {
            return suffix;
        }
        return request.trackNamePrefix() + " - " + suffix;
    }

    /**
     * Exhaustive over all presets, but `compile` only calls it for the static, dolly, push and
     * dolly-zoom branches; other branches pass literal labels.
     */
    private static String cameraLabel(CameraRigPreset preset) {
        return switch (preset) {
            case STATIC -> "Static Camera";
            case DOLLY -> "Dolly Camera";
            case PUSH -> "Push Camera";
            case DOLLY_ZOOM -> "Dolly Zoom Camera";
            case ORBIT -> "Orbit Camera";
            case FOLLOW -> "Follow Camera";
            case OVER_SHOULDER -> "Over Shoulder Camera";
            case TOP_DOWN -> "Top Down Camera";
            case CRANE -> "Crane Camera";
            case VERTIGO -> "Vertigo Camera";
            case HANDHELD -> "Handheld Shake";
            case DUEL -> "Duel Camera";
        };
    }

    /**
     * Throws for non-tracking presets, so it can only be called from the
     * `FOLLOW`/`OVER_SHOULDER`/`TOP_DOWN` branch of `compile`.
     */
    private static String trackingCameraLabel(CameraRigPreset preset) {
        return switch (preset) {
            case FOLLOW -> "Follow Camera";
            case OVER_SHOULDER -> "Over Shoulder Camera";
            case TOP_DOWN -> "Top Down Camera";
            default -> throw new IllegalArgumentException("Not a tracking rig: " + preset);
        };
    }

    /**
     * Same preset limits as `trackingCameraLabel`; it is only reached when the request carries a
     * `lensFov`.
     */
    private static String trackingLensLabel(CameraRigPreset preset) {
        return switch (preset) {
            case FOLLOW -> "Follow Lens";
            case OVER_SHOULDER -> "Over Shoulder Lens";
            case TOP_DOWN -> "Top Down Lens";
            default -> throw new IllegalArgumentException("Not a tracking rig: " + preset);
        };
    }
}
