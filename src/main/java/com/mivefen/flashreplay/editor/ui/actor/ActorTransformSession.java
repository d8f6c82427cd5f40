package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.keyframe.impl.ActorMotionKeyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The GUI-free drag state behind actor move/rotate.
 *
 * <p>The session captures each actor's original pose, previews the post-drag poses without
 * mutating anything, and on commit writes them as motion keyframes through the shared undo/redo
 * history. Cancel discards the preview.
 *
 * <p>The math is kept as plain {@code double}/{@code float} functions so it can be used without a
 * loaded scene. A yaw rotation adds its delta to both {@link Pose#yaw()} and {@link Pose#headYaw()}.
 *
 * <p>{@link #previewTranslate}/{@link #previewRotateYaw} take an already-resolved drag delta.
 */
public final class ActorTransformSession {

    /** A pose sufficient for the gizmo: position plus the three body angles. */
    public record Pose(double x, double y, double z, float yaw, float pitch, float headYaw) {
        public Vector3d position() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * A non-positive increment turns snapping off. Math.round rounds halves up, so snap(1.26,
     * 0.25) = 5 * 0.25 = 1.25 and snap(-0.125, 0.25) = 0.0.
     */
    public static double snap(double value, double increment) {
        return increment > 0.0 ? Math.round(value / increment) * increment : value;
    }

    /** Applies a per-axis translation delta to a pose, optionally snapped, constrained to one axis. */
    public static Pose translate(Pose origin, double dx, double dy, double dz,
            @Nullable ActorToolModeService.Axis axis, double snapIncrement) {
        // A null axis means a free move. A constrained axis zeroes the other two deltas before
        // snapping.
        double useDx = axis == null || axis == ActorToolModeService.Axis.X ? dx : 0.0;
        double useDy = axis == null || axis == ActorToolModeService.Axis.Y ? dy : 0.0;
        double useDz = axis == null || axis == ActorToolModeService.Axis.Z ? dz : 0.0;
        // Snapping applies to the resulting coordinate, not the delta, so locked axes are snapped
        // too: origin x 1.1, dx 0, increment 0.5 gives 1.0.
        double nx = snap(origin.x + useDx, snapIncrement);
        double ny = snap(origin.y + useDy, snapIncrement);
        double nz = snap(origin.z + useDz, snapIncrement);
        return new Pose(nx, ny, nz, origin.yaw, origin.pitch, origin.headYaw);
    }

    /**
     * Rotates a pose around a yaw (Y-axis) pivot, orbiting its position around the pivot and adding
     * the (optionally snapped) yaw delta to both {@code yaw} and {@code headYaw}. Height and pitch
     * are left untouched.
     */
    public static Pose rotateYawAround(Pose origin, double pivotX, double pivotZ,
            double yawDeltaDegrees, double snapDegrees) {
        // The delta is snapped before the trig, so the orbit and the facing change use the same
        // angle.
        double delta = snap(yawDeltaDegrees, snapDegrees);
        double radians = Math.toRadians(delta);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double ox = origin.x - pivotX;
        double oz = origin.z - pivotZ;
        // A standard rotation in the x/z plane about the pivot: with delta 90, offset (1, 0)
        // becomes (0, 1).
        double rx = ox * cos - oz * sin;
        double rz = ox * sin + oz * cos;
        // Both angles are wrapped after the add, so yaw 170 plus delta 20 stores -170 rather than
        // 190.
        float newYaw = wrapDegrees((float) (origin.yaw + delta));
        float newHeadYaw = wrapDegrees((float) (origin.headYaw + delta));
        return new Pose(pivotX + rx, origin.y, pivotZ + rz, newYaw, origin.pitch, newHeadYaw);
    }

    /** Computes the centroid of the given poses, used as the multi-select group pivot. */
    public static Pose centroid(List<Pose> poses) {
        // An empty list yields the origin rather than dividing by zero. The angles of a centroid
        // are always zero; only its position is meaningful.
        if (poses.isEmpty()) {
            return new Pose(0, 0, 0, 0F, 0F, 0F);
        }
        double x = 0;
        double y = 0;
        double z = 0;
        for (Pose p : poses) {
            x += p.x;
            y += p.y;
            z += p.z;
        }
        int n = poses.size();
        return new Pose(x / n, y / n, z / n, 0F, 0F, 0F);
    }

    /** Wraps an angle in degrees into the range [-180, 180). */
    private static float wrapDegrees(float degrees) {
        // Java's % keeps the dividend's sign, so d lies in (-360, 360) and needs correcting both
        // ways: -190 becomes 170, and 540 becomes 180 and then -180.
        float d = degrees % 360.0F;
        if (d >= 180.0F) {
            d -= 360.0F;
        }
        if (d < -180.0F) {
            d += 360.0F;
        }
        return d;
    }

    private boolean active;
    /**
     * Insertion order is kept so previews and committed history actions follow the start-pose
     * order.
     */
    private final LinkedHashMap<UUID, Pose> originals = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, Pose> current = new LinkedHashMap<>();
    @Nullable private Pose pivot;

    public boolean isActive() {
        return active;
    }

    /**
     * Starts a drag session from the start-of-drag snapshot.
     *
     * @param startPoses per-actor poses captured at drag start
     * @param pivot      group pivot for rotation, or null to use the centroid of {@code startPoses}
     */
    public void begin(Map<UUID, Pose> startPoses, @Nullable Pose pivot) {
        // Both maps are cleared first so a second begin never mixes in actors from an earlier
        // drag.
        this.active = true;
        this.originals.clear();
        this.current.clear();
        this.originals.putAll(startPoses);
        // The preview starts equal to the originals, so committing without any preview writes the
        // start poses unchanged.
        this.current.putAll(startPoses);
        this.pivot = pivot != null ? pivot : centroid(new ArrayList<>(startPoses.values()));
    }

    /** Previews a translation delta for every tracked actor (no scene mutation). */
    public void previewTranslate(double dx, double dy, double dz,
            @Nullable ActorToolModeService.Axis axis, double snapIncrement) {
        // Each preview is computed from the originals, so the delta is the total since drag start;
        // repeated calls replace the preview rather than accumulate.
        for (Map.Entry<UUID, Pose> entry : originals.entrySet()) {
            current.put(entry.getKey(),
                    translate(entry.getValue(), dx, dy, dz, axis, snapIncrement));
        }
    }

    /** Previews a yaw rotation delta about the pivot for every tracked actor. */
    public void previewRotateYaw(double yawDeltaDegrees, double snapDegrees) {
        // begin always sets a pivot, so the centroid fallback applies only when no session has
        // begun.
        Pose p = this.pivot == null ? centroid(new ArrayList<>(originals.values())) : this.pivot;
        for (Map.Entry<UUID, Pose> entry : originals.entrySet()) {
            current.put(entry.getKey(),
                    rotateYawAround(entry.getValue(), p.x, p.z, yawDeltaDegrees, snapDegrees));
        }
    }

    @Nullable
    public Pose previewOf(UUID actorId) {
        return current.get(actorId);
    }

    /**
     * Returns a copy so callers cannot alter the session's preview.
     */
    public Map<UUID, Pose> preview() {
        return new LinkedHashMap<>(current);
    }

    public void cancel() {
        this.active = false;
        this.originals.clear();
        this.current.clear();
        this.pivot = null;
    }

    /**
     * Commits the previewed poses as undoable motion-keyframe edits at {@code tick}. Pushes one
     * history entry whose redo writes the new poses and whose undo restores the pre-drag keyframes
     * (including any absent ones, so undo deletes keys the drag created).
     */
    public void commit(EditorState editorState, int tick, String description) {
        // An inactive or empty session only resets. Every path ends in cancel, so the session can
        // be reused afterwards.
        if (!this.active || this.current.isEmpty()) {
            cancel();
            return;
        }
        // Snapshotted because cancel() clears current right after mutate returns, and the lambda
        // must not depend on it.
        Map<UUID, Pose> committed = new LinkedHashMap<>(this.current);
        ActorSceneAccess.mutate(editorState, scene -> commitToScene(scene, committed, tick, description));
        cancel();
    }

    /**
     * Nothing is written here directly; the new poses live in the redo actions handed to
     * scene.push. Actors that are missing, or have no valid motion track, are skipped.
     */
    static void commitToScene(EditorScene scene, Map<UUID, Pose> poses, int tick, String description) {
        List<EditorSceneHistoryAction> redo = new ArrayList<>();
        List<EditorSceneHistoryAction> undo = new ArrayList<>();
        for (Map.Entry<UUID, Pose> entry : poses.entrySet()) {
            Actor actor = ActorSceneAccess.find(scene.actors(), entry.getKey());
            if (actor == null) {
                continue;
            }
            int trackIndex = actor.tracks.motionTrackIndex;
            if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
                continue;
            }
            Pose pose = entry.getValue();
            KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
            ActorMotionKeyframe live = (ActorMotionKeyframe) track.keyframesByTick.get(tick);
            // Copied so undo restores the values as they were at commit, even if the live keyframe
            // changes later.
            ActorMotionKeyframe previous = live == null ? null : (ActorMotionKeyframe) live.copy();
            ActorMotionKeyframe next = motionKeyframe(pose, previous);
            redo.add(s -> setMotionKeyframe(s, entry.getKey(), tick, next));
            undo.add(s -> setMotionKeyframe(s, entry.getKey(), tick, previous));
        }
        // No entry is pushed when nothing was staged, so an empty drag leaves no empty undo step.
        if (!redo.isEmpty()) {
            scene.push(new EditorSceneHistoryEntry(undo, redo, description));
        }
    }

    /**
     * Snapshots a copy of the motion keyframe at {@code tick} for each of {@code actorIds} (or
     * {@code null} for an actor with no key or no motion track). Actors that are not in the scene
     * are skipped.
     */
    public static Map<UUID, ActorMotionKeyframe> captureMotionKeyframes(
            EditorScene scene, Collection<UUID> actorIds, int tick) {
        // A null value records "no key", so a restore deletes any key written later. Absent actors
        // get no entry, so a restore leaves them alone.
        Map<UUID, ActorMotionKeyframe> baseline = new LinkedHashMap<>();
        for (UUID id : actorIds) {
            Actor actor = ActorSceneAccess.find(scene.actors(), id);
            if (actor == null) {
                continue;
            }
            int trackIndex = actor.tracks.motionTrackIndex;
            ActorMotionKeyframe previous = trackIndex >= 0 && trackIndex < scene.keyframeTracks.size()
                    ? (ActorMotionKeyframe) scene.keyframeTracks.get(trackIndex).keyframesByTick.get(tick)
                    : null;
            baseline.put(id, previous == null ? null : (ActorMotionKeyframe) previous.copy());
        }
        return baseline;
    }

    /**
     * Stamps {@code poses} onto the scene at {@code tick} <b>without</b> touching the history stack,
     * carrying each actor's baseline {@code sneaking}/{@code sprinting}/{@code onGround} so those
     * flags are not changed.
     */
    public static void stampLive(EditorScene scene, Map<UUID, Pose> poses,
            @Nullable Map<UUID, ActorMotionKeyframe> baseline, int tick) {
        // Writes outside history; pair it with restoreMotionKeyframes or commitDrag. An actor with
        // no baseline gets the default flags from motionKeyframe.
        for (Map.Entry<UUID, Pose> entry : poses.entrySet()) {
            ActorMotionKeyframe prev = baseline == null ? null : baseline.get(entry.getKey());
            setMotionKeyframe(scene, entry.getKey(), tick, motionKeyframe(entry.getValue(), prev));
        }
    }

    /** Restores the baseline motion keyframes {@link #captureMotionKeyframes} captured. */
    public static void restoreMotionKeyframes(EditorScene scene,
            @Nullable Map<UUID, ActorMotionKeyframe> baseline, int tick) {
        // A null baseline means nothing was captured, so there is nothing to restore.
        if (baseline == null) {
            return;
        }
        for (Map.Entry<UUID, ActorMotionKeyframe> entry : baseline.entrySet()) {
            setMotionKeyframe(scene, entry.getKey(), tick, entry.getValue());
        }
    }

    /**
     * Records a completed gesture as ONE undoable entry: the redo writes {@code finalPoses} and the
     * undo restores the captured {@code baseline} (deleting any key the gesture created). Unlike
     * {@link #commitToScene} this does NOT read the scene for "before", so the baseline must be
     * captured up front.
     */
    public static void commitDrag(EditorScene scene,
            @Nullable Map<UUID, ActorMotionKeyframe> baseline,
            Map<UUID, Pose> finalPoses, int tick, String description) {
        List<EditorSceneHistoryAction> redo = new ArrayList<>();
        List<EditorSceneHistoryAction> undo = new ArrayList<>();
        // Unlike commitToScene, actors are not checked here; setMotionKeyframe ignores missing
        // actors or tracks when the actions run.
        for (Map.Entry<UUID, Pose> entry : finalPoses.entrySet()) {
            UUID id = entry.getKey();
            ActorMotionKeyframe prev = baseline == null ? null : baseline.get(id);
            ActorMotionKeyframe next = motionKeyframe(entry.getValue(), prev);
            redo.add(s -> setMotionKeyframe(s, id, tick, next));
            undo.add(s -> setMotionKeyframe(s, id, tick, prev));
        }
        if (!redo.isEmpty()) {
            scene.push(new EditorSceneHistoryEntry(undo, redo, description));
        }
    }

    private static ActorMotionKeyframe motionKeyframe(Pose pose, @Nullable ActorMotionKeyframe previous) {
        // Without a previous key the flags default to not sneaking, not sprinting, on ground.
        boolean sneaking = previous != null && previous.sneaking;
        boolean sprinting = previous != null && previous.sprinting;
        boolean onGround = previous == null || previous.onGround;
        return new ActorMotionKeyframe(pose.position(), pose.yaw, pose.pitch, pose.headYaw,
                sneaking, sprinting, onGround);
    }

    private static void setMotionKeyframe(EditorScene scene, UUID actorId, int tick,
            @Nullable ActorMotionKeyframe keyframe) {
        Actor actor = ActorSceneAccess.find(scene.actors(), actorId);
        if (actor == null) {
            return;
        }
        int trackIndex = actor.tracks.motionTrackIndex;
        if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
            return;
        }
        KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
        // A null keyframe deletes the cell. Otherwise a copy is stored so the same redo object can
        // be replayed without sharing state with the track.
        if (keyframe == null) {
            track.keyframesByTick.remove(tick);
        } else {
            track.keyframesByTick.put(tick, keyframe.copy());
        }
    }
}
