/*
 * Immutable metadata for one captured clip: its id, type, display name, output path, requested and
 * actual tick ranges and creation time, plus optional links to a source replay, to a cinematic
 * project, scene, shot and take, and a manual order. The three shorter constructors and
 * withManualOrder all pass through the canonical constructor, so every instance gets the same
 * validation. Links a caller does not supply are stored as null.
 */
package com.mivefen.flashreplay.capture.catalog;

import java.util.Objects;
import java.util.UUID;

/**
 * Represents a clip captured from a FlashReplay recording.
 *
 * <p>A clip record is metadata only. It references the clip's output path.</p>
 */
public record CaptureClipRecord(
        UUID clipId,
        ClipType type,
        String name,
        String outputPath,
        int requestedStartTick,
        int requestedEndTick,
        int actualStartTick,
        int actualEndTick,
        long createdAtEpochMs,
        UUID sourceReplayUuid,
        UUID cinematicProjectId,
        UUID cinematicSceneId,
        UUID cinematicShotId,
        UUID cinematicTakeId,
        Integer manualOrder
) {
    public CaptureClipRecord {
        Objects.requireNonNull(clipId, "clipId");
        Objects.requireNonNull(type, "type");
        // Blank names and output paths are rejected as well as nulls, so an all-whitespace value
        // cannot slip through.
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("name is required");
        }
        if (outputPath == null || outputPath.isBlank()) {
            throw new IllegalArgumentException("outputPath is required");
        }
        // Each range must start at zero or later and may not end before it starts, so a
        // zero-length range such as 40 to 40 is accepted. The actual range is not checked against
        // the requested one, so it may extend past it.
        if (requestedStartTick < 0 || requestedEndTick < requestedStartTick
                || actualStartTick < 0 || actualEndTick < actualStartTick) {
            throw new IllegalArgumentException("Invalid clip tick range");
        }
    }

    public CaptureClipRecord(
            UUID clipId,
            ClipType type,
            String name,
            String outputPath,
            int requestedStartTick,
            int requestedEndTick,
            int actualStartTick,
            int actualEndTick,
            long createdAtEpochMs
    ) {
        // Leaves the source replay, all cinematic links and the manual order null.
        this(clipId, type, name, outputPath, requestedStartTick, requestedEndTick,
                actualStartTick, actualEndTick, createdAtEpochMs,
                null, null, null, null, null, null);
    }

    public CaptureClipRecord(
            UUID clipId,
            ClipType type,
            String name,
            String outputPath,
            int requestedStartTick,
            int requestedEndTick,
            int actualStartTick,
            int actualEndTick,
            long createdAtEpochMs,
            UUID cinematicProjectId,
            UUID cinematicSceneId,
            UUID cinematicShotId,
            UUID cinematicTakeId
    ) {
        // The source replay link is left null while the cinematic links are kept.
        this(clipId, type, name, outputPath, requestedStartTick, requestedEndTick,
                actualStartTick, actualEndTick, createdAtEpochMs,
                null, cinematicProjectId, cinematicSceneId, cinematicShotId, cinematicTakeId, null);
    }

    public CaptureClipRecord(
            UUID clipId,
            ClipType type,
            String name,
            String outputPath,
            int requestedStartTick,
            int requestedEndTick,
            int actualStartTick,
            int actualEndTick,
            long createdAtEpochMs,
            UUID sourceReplayUuid,
            UUID cinematicProjectId,
            UUID cinematicSceneId,
            UUID cinematicShotId,
            UUID cinematicTakeId
    ) {
        this(clipId, type, name, outputPath, requestedStartTick, requestedEndTick,
                actualStartTick, actualEndTick, createdAtEpochMs,
                sourceReplayUuid, cinematicProjectId, cinematicSceneId, cinematicShotId, cinematicTakeId, null);
    }

    /**
     * Builds a copy that differs only in manual order and goes through validation again. Passing
     * null clears the order.
     */
    public CaptureClipRecord withManualOrder(Integer order) {
        return new CaptureClipRecord(clipId, type, name, outputPath,
                requestedStartTick, requestedEndTick, actualStartTick, actualEndTick, createdAtEpochMs,
                sourceReplayUuid, cinematicProjectId, cinematicSceneId, cinematicShotId, cinematicTakeId, order);
    }

    public enum ClipType {
        SAVE_LAST,
        HIGHLIGHT,
        TAKE,
        CUSTOM
    }
}
