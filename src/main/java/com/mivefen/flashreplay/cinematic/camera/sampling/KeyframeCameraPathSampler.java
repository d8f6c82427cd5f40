package com.mivefen.flashreplay.cinematic.camera.sampling;

import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPosition;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraPositionOrbit;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFov;
import com.mivefen.flashreplay.keyframe.impl.TrackEntityKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.TrackEntityKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Reads the camera a scene's keyframe tracks give at a tick, the way the replay applies them:
 * per change type the first enabled track that resolves a change wins; when none resolves, the
 * track whose last keyframe is latest at or before the tick holds it. Change types apply in the
 * order their first track appears, so a later camera type overrides an earlier one. Orbit
 * keyframes place the eye, lowered by the context's eye height; tracking keyframes resolve their
 * entity through the context.
 */
public final class KeyframeCameraPathSampler implements CameraPathSampler {
    private final EditorScene scene;

    public KeyframeCameraPathSampler(EditorScene scene) {
        this.scene = Objects.requireNonNull(scene, "scene");
    }

    @Override
    public CameraSample sample(float tick, CameraSamplingContext context) {
        Map<Class<? extends KeyframeChange>, Slot> slots = new LinkedHashMap<>();
        for (KeyframeTrack track : scene.keyframeTracks) {
            if (!track.enabled || track.keyframeType == null) {
                continue;
            }
            Class<? extends KeyframeChange> changeType = track.keyframeType.keyframeChangeType();
            if (changeType != KeyframeChangeCameraPosition.class
                    && changeType != KeyframeChangeCameraPositionOrbit.class
                    && changeType != KeyframeChangeFov.class) {
                continue;
            }
            Slot slot = slots.computeIfAbsent(changeType, type -> new Slot());
            if (slot.resolved != null) {
                continue;
            }
            KeyframeChange change = changeAt(track, tick, context);
            if (change != null) {
                slot.resolved = change;
            } else if (!track.keyframeType.neverApplyLastKeyframe() && !track.keyframesByTick.isEmpty()) {
                int lastKey = track.keyframesByTick.lastKey();
                // The earlier track keeps a tie, as in the replay.
                if (lastKey <= tick && (slot.fallbackTrack == null || lastKey > slot.fallbackLastKey)) {
                    slot.fallbackTrack = track;
                    slot.fallbackLastKey = lastKey;
                }
            }
        }

        CameraPose fallback = context.fallbackPose();
        Vector3d position = null;
        float yaw = fallback.yaw();
        float pitch = fallback.pitch();
        float roll = fallback.roll();
        Float fov = fallback.fov();
        for (Slot slot : slots.values()) {
            KeyframeChange change = slot.resolved;
            if (change == null && slot.fallbackTrack != null) {
                // The held change is built at the keyframe's own tick.
                change = changeAt(slot.fallbackTrack, slot.fallbackLastKey, context);
            }
            if (change instanceof KeyframeChangeCameraPosition camera) {
                position = camera.position();
                yaw = (float) camera.yaw();
                pitch = (float) camera.pitch();
                roll = (float) camera.roll();
            } else if (change instanceof KeyframeChangeCameraPositionOrbit orbit) {
                position = orbit.cameraPositionForEyeHeight(context.eyeHeight());
                yaw = (float) orbit.yaw();
                pitch = (float) orbit.pitch();
                roll = 0.0F;
            } else if (change instanceof KeyframeChangeFov fovChange) {
                fov = fovChange.fov();
            }
        }
        if (position == null) {
            return new CameraSample(fallback, false);
        }
        return new CameraSample(new CameraPose(position, yaw, pitch, roll, fov), true);
    }

    @Nullable
    private static KeyframeChange changeAt(KeyframeTrack track, float tick, CameraSamplingContext context) {
        if (track.keyframeType == TrackEntityKeyframeType.INSTANCE) {
            return trackedChangeAt(track, tick, context);
        }
        return track.createKeyframeChange(tick, context.realTimeMapping());
    }

    /**
     * A tracking keyframe resolves against the entity where the resolver finds it; between two
     * keyframes the two resolved cameras blend linearly, and a HOLD keyframe keeps its own.
     */
    @Nullable
    private static KeyframeChangeCameraPosition trackedChangeAt(KeyframeTrack track, float tick, CameraSamplingContext context) {
        Map.Entry<Integer, Keyframe> start = track.keyframesByTick.floorEntry((int) Math.floor(tick));
        if (start == null) {
            return null;
        }
        int startTick = start.getKey();
        Map.Entry<Integer, Keyframe> end = track.keyframesByTick.higherEntry(startTick);
        if (end == null && tick != startTick
                && tick - startTick >= start.getValue().getCustomWidthInTicks(startTick, context.realTimeMapping())) {
            return null;
        }
        KeyframeChangeCameraPosition from = resolveTracked(start.getValue(), tick, context);
        if (from == null || end == null || start.getValue().interpolationType() == InterpolationType.HOLD) {
            return from;
        }
        KeyframeChangeCameraPosition to = resolveTracked(end.getValue(), tick, context);
        if (to == null) {
            return from;
        }
        float progress = Math.max(0.0F, Math.min(1.0F, (tick - startTick) / (float) (end.getKey() - startTick)));
        return from.interpolateTo(to, progress);
    }

    @Nullable
    private static KeyframeChangeCameraPosition resolveTracked(Keyframe keyframe, float tick, CameraSamplingContext context) {
        if (!(keyframe instanceof TrackEntityKeyframe tracking) || tracking.target == null) {
            return null;
        }
        Entity entity = context.entityResolver().resolve(tracking.target, tick);
        return entity == null ? null : tracking.cameraFor(entity);
    }

    private static final class Slot {
        @Nullable
        private KeyframeChange resolved;
        @Nullable
        private KeyframeTrack fallbackTrack;
        private int fallbackLastKey;
    }
}
