/*
 * Holds the capture mode plus chunk length and rolling retention in seconds, normalizing both into
 * fixed ranges on construction so any instance already holds valid values. Callers turn the
 * seconds into ticks through chunkLengthTicks and rollingRetentionPolicy; the latter builds the
 * budget handed to the rolling retention manager.
 */
package com.mivefen.flashreplay.capture;

import com.mivefen.flashreplay.capture.chunk.RollingRetentionManager;

import net.minecraft.SharedConstants;

/**
 * Explicit capture policy. Normal capture is used when no mode is given; rolling/hybrid modes are opt-in.
 */
public record CapturePolicy(CaptureMode mode, int chunkLengthSeconds, int rollingRetainedSeconds) {
    public static final int DEFAULT_CHUNK_LENGTH_SECONDS = 300;
    public static final int MIN_CHUNK_LENGTH_SECONDS = 5;
    public static final int MAX_CHUNK_LENGTH_SECONDS = 300;
    public static final int DEFAULT_ROLLING_RETAINED_SECONDS = 600;
    public static final int MIN_ROLLING_RETAINED_SECONDS = 1;
    public static final int MAX_ROLLING_RETAINED_SECONDS = 24 * 60 * 60;
    public static final int DEFAULT_HYBRID_RETAINED_SECONDS = 60 * 60;
    public static final long DEFAULT_HYBRID_MAX_BYTES = 8L * 1024L * 1024L * 1024L;

    /**
     * A null mode becomes NORMAL and both durations are clamped, so any int is accepted: a chunk
     * length of 2 becomes 5 and 900 becomes 300.
     */
    public CapturePolicy {
        if (mode == null) {
            mode = CaptureMode.NORMAL;
        }
        chunkLengthSeconds = clampChunkLengthSeconds(chunkLengthSeconds);
        rollingRetainedSeconds = clampRollingRetainedSeconds(rollingRetainedSeconds);
    }

    /**
     * Leaves retention at the 600 s default, which the compact constructor still passes through
     * the retention clamp.
     */
    public CapturePolicy(CaptureMode mode, int chunkLengthSeconds) {
        this(mode, chunkLengthSeconds, DEFAULT_ROLLING_RETAINED_SECONDS);
    }

    public static CapturePolicy normal() {
        return new CapturePolicy(CaptureMode.NORMAL, DEFAULT_CHUNK_LENGTH_SECONDS);
    }

    public int chunkLengthTicks() {
        // The default 300 s gives 6000 ticks and the minimum 5 s gives 100. The largest retention
        // of 86,400 s gives 1,728,000 ticks, which still fits in an int.
        return this.chunkLengthSeconds * SharedConstants.TICKS_PER_SECOND;
    }

    public boolean usesRollingRetention() {
        return this.mode == CaptureMode.ROLLING || this.mode == CaptureMode.HYBRID;
    }

    public RollingRetentionManager.RetentionPolicy rollingRetentionPolicy() {
        return switch (this.mode) {
            // HYBRID ignores the configured retained seconds and always uses one hour (3600 s) and
            // an 8 GiB byte budget.
            case HYBRID -> new RollingRetentionManager.RetentionPolicy(
                    DEFAULT_HYBRID_RETAINED_SECONDS * SharedConstants.TICKS_PER_SECOND,
                    DEFAULT_HYBRID_MAX_BYTES);
            // ROLLING uses the clamped configured retention, so 0 s arrives here as 1 s and
            // 100,000 s as 86,400 s.
            case ROLLING -> new RollingRetentionManager.RetentionPolicy(
                    this.rollingRetainedSeconds * SharedConstants.TICKS_PER_SECOND,
                    0);
            case NORMAL -> new RollingRetentionManager.RetentionPolicy(this.rollingRetainedSeconds * SharedConstants.TICKS_PER_SECOND, 0);
        };
    }

    public static int clampChunkLengthSeconds(int value) {
        if (value < MIN_CHUNK_LENGTH_SECONDS) {
            return MIN_CHUNK_LENGTH_SECONDS;
        }
        return Math.min(value, MAX_CHUNK_LENGTH_SECONDS);
    }

    /**
     * Values below 1 become 1 and values above 86,400 (one day) become 86,400.
     */
    public static int clampRollingRetainedSeconds(int value) {
        if (value < MIN_ROLLING_RETAINED_SECONDS) {
            return MIN_ROLLING_RETAINED_SECONDS;
        }
        return Math.min(value, MAX_ROLLING_RETAINED_SECONDS);
    }
}
