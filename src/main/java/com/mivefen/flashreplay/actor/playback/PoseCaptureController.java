package com.mivefen.flashreplay.actor.playback;

import com.mivefen.flashreplay.actor.BodyPartPose;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Two capture modes share this controller:
 *
 * <ul>
 *   <li><b>Snapshot</b>: armed for a single captured frame.</li>
 *   <li><b>Continuous</b>: armed for a run of captured frames, with a
 *       {@link #decimation} value for callers to pace the capture.</li>
 * </ul>
 */
public final class PoseCaptureController {

    /**
     * A single shared controller: the render path and the capture caller must use the same
     * instance.
     */
    public static final PoseCaptureController INSTANCE = new PoseCaptureController();

    /** One render-time snapshot. {@code entityId} is included so the drain
     *  path can reject events captured from a previous arm. */
    public record CapturedFrame(int entityId, Map<String, BodyPartPose> pose) {
    }

    /** {@code -1} means nothing is armed. */
    private volatile int armedEntityId = -1;
    /** The actor id armed for capture. */
    private volatile UUID armedActorId = null;

    private volatile boolean continuous = false;
    /** Decimation factor for continuous capture (at least 1). */
    private volatile int decimation = 4;

    private final ConcurrentLinkedQueue<CapturedFrame> frames = new ConcurrentLinkedQueue<>();

    private PoseCaptureController() {
    }

    /** Hot render path: returns false unless the entity is the armed target. */
    public boolean isCapturingEntity(int entityId) {
        // The >= 0 guard stops an entity id of -1 from matching the disarmed sentinel.
        return entityId == armedEntityId && armedEntityId >= 0;
    }

    /** True while a capture is armed. */
    public boolean isArmed() {
        return armedEntityId >= 0;
    }

    /** The actor id captured against (valid while armed). */
    public UUID armedActorId() {
        return armedActorId;
    }

    /** Queue a captured frame if it belongs to the armed entity. */
    public void offerFrame(int entityId, Map<String, BodyPartPose> pose) {
        if (entityId != armedEntityId || armedEntityId < 0) {
            return;
        }
        // The queue grows until drainLatest, a re-arm or disarm empties it.
        frames.add(new CapturedFrame(entityId, pose));
    }

    /** Arm for a single-frame snapshot. */
    public void armSnapshot(UUID actorId, int entityId) {
        // Frames from the previous arm are cleared first. Any that land afterwards are filtered by
        // drainLatest's entity-id check.
        frames.clear();
        this.armedActorId = actorId;
        this.armedEntityId = entityId;
        this.continuous = false;
    }

    /** Arm for a continuous capture; {@code decimation} is clamped to at least 1. */
    public void armContinuous(UUID actorId, int entityId, int decimation) {
        frames.clear();
        this.armedActorId = actorId;
        this.armedEntityId = entityId;
        this.continuous = true;
        // Zero or negative values become 1, for example decimation -3 gives 1.
        this.decimation = Math.max(1, decimation);
    }

    public boolean isContinuous() {
        return continuous;
    }

    public int decimation() {
        return decimation;
    }

    /** Empties the queue and returns the last pose captured for the armed
     *  entity, or null if none arrived. */
    public Map<String, BodyPartPose> drainLatest() {
        Map<String, BodyPartPose> latest = null;
        CapturedFrame f;
        while ((f = frames.poll()) != null) {
            // Frames for any other entity are discarded. Among matching frames, the last one
            // polled wins.
            if (f.entityId() == armedEntityId) {
                latest = f.pose();
            }
        }
        return latest;
    }

    public void disarm() {
        // The entity id is cleared first, so isCapturingEntity and offerFrame stop accepting
        // before the queue is emptied.
        armedEntityId = -1;
        armedActorId = null;
        continuous = false;
        frames.clear();
    }
}
