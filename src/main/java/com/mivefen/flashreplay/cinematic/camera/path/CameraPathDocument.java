/*
 * Immutable, validated description of a sampled camera path over a replay tick window: declared
 * start, end and step plus ordered samples at possibly fractional ticks. The compact constructor
 * enforces every rule, so any instance that exists already satisfies them.
 */
package com.mivefen.flashreplay.cinematic.camera.path;

import java.util.List;
import java.util.Objects;

public record CameraPathDocument(
        int schemaVersion,
        int startTick,
        int endTick,
        int stepTicks,
        List<CameraPathSample> samples
) {

    /**
     * Only this version is accepted; the constructor rejects any other value.
     */
    public static final int SCHEMA_VERSION = 0;

    /**
     * Tolerance for comparing float sample ticks with the int bounds and with each other.
     */
    private static final float TICK_EPSILON = 0.0001f;

    public CameraPathDocument {
        if (schemaVersion != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported camera path schema version: " + schemaVersion);
        }
        if (startTick < 0) {
            throw new IllegalArgumentException("startTick must be non-negative");
        }
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must be greater than or equal to startTick");
        }
        if (stepTicks <= 0) {
            throw new IllegalArgumentException("stepTicks must be positive");
        }

        // List.copyOf also rejects null elements and stores an unmodifiable list, so later changes
        // to the caller's list cannot undo the checks below.
        samples = List.copyOf(Objects.requireNonNull(samples, "samples"));
        if (samples.isEmpty()) {
            throw new IllegalArgumentException("samples must not be empty");
        }
        validateSampleTicks(startTick, endTick, samples);
    }

    private static void validateSampleTicks(int startTick, int endTick, List<CameraPathSample> samples) {
        // With a single sample, first and last are the same, so startTick must equal endTick.
        if (!sameTick(samples.getFirst().tick(), startTick)) {
            throw new IllegalArgumentException("first sample tick must match startTick");
        }
        if (!sameTick(samples.getLast().tick(), endTick)) {
            throw new IllegalArgumentException("last sample tick must match endTick");
        }

        float previousTick = samples.getFirst().tick();
        for (int i = 1; i < samples.size(); i++) {
            float tick = samples.get(i).tick();
            // Gaps must exceed the epsilon, so 5.0 followed by 5.00005 is rejected; stepTicks is
            // not compared with these gaps.
            if (tick <= previousTick + TICK_EPSILON) {
                throw new IllegalArgumentException("sample ticks must be strictly increasing");
            }
            if (tick < startTick - TICK_EPSILON || tick > endTick + TICK_EPSILON) {
                throw new IllegalArgumentException("sample ticks must stay within the declared range");
            }
            previousTick = tick;
        }
    }

    private static boolean sameTick(float tick, int expected) {
        return Math.abs(tick - expected) <= TICK_EPSILON;
    }
}
