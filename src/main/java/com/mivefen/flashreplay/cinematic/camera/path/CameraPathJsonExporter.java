/*
 * Turns a sampler into a CameraPathDocument and converts documents to and from compact JSON.
 * Export validates the range, calls the sampler once per chosen tick, converts each resolved
 * CameraSample into a CameraPathSample and passes the list to the document constructor, which runs
 * the final ordering checks. Stepped export adds an endTick sample when the step misses it;
 * exportAtTicks samples exactly the ticks given.
 */
package com.mivefen.flashreplay.cinematic.camera.path;

import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraPathSampler;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSample;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSamplingContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class CameraPathJsonExporter {

    private CameraPathJsonExporter() {
    }

    public static CameraPathDocument export(
            CameraPathSampler sampler,
            CameraSamplingContext context,
            int startTick,
            int endTick,
            int stepTicks
    ) {
        Objects.requireNonNull(sampler, "sampler");
        Objects.requireNonNull(context, "context");
        // Binds the fixed context so each requested tick is forwarded as a float.
        return export(tick -> sampler.sample(tick, context), startTick, endTick, stepTicks);
    }

    public static CameraPathDocument export(TickSampler sampler, int startTick, int endTick, int stepTicks) {
        validateRange(startTick, endTick, stepTicks);
        Objects.requireNonNull(sampler, "sampler");

        List<CameraPathSample> samples = new ArrayList<>();
        for (int tick = startTick; tick <= endTick; tick += stepTicks) {
            samples.add(sampleAt(sampler, tick));
            // Stops before tick += stepTicks could pass endTick, which also keeps the int from
            // overflowing near Integer.MAX_VALUE. Example: 0..10 with step 4 samples 0, 4 and 8,
            // then the check below adds 10.
            if (endTick - tick < stepTicks) {
                break;
            }
        }

        // Always close the path on endTick, even when the range is not a multiple of stepTicks.
        if (samples.getLast().tick() != endTick) {
            samples.add(sampleAt(sampler, endTick));
        }

        return new CameraPathDocument(CameraPathDocument.SCHEMA_VERSION, startTick, endTick, stepTicks, samples);
    }

    public static CameraPathDocument exportAtTicks(
            TickSampler sampler,
            int startTick,
            int endTick,
            int stepTicks,
            List<Float> sampleTicks
    ) {
        validateRange(startTick, endTick, stepTicks);
        Objects.requireNonNull(sampler, "sampler");
        Objects.requireNonNull(sampleTicks, "sampleTicks");
        if (sampleTicks.isEmpty()) {
            throw new IllegalArgumentException("sampleTicks must not be empty");
        }

        List<CameraPathSample> samples = new ArrayList<>();
        // Every tick is sampled before the document constructor checks order and bounds, so a
        // badly ordered list still calls the sampler for each entry before failing with
        // IllegalArgumentException.
        for (float tick : sampleTicks) {
            if (!Float.isFinite(tick)) {
                throw new IllegalArgumentException("sample tick must be finite");
            }
            samples.add(sampleAt(sampler, tick));
        }

        return new CameraPathDocument(CameraPathDocument.SCHEMA_VERSION, startTick, endTick, stepTicks, samples);
    }

    public static String toJson(CameraPathDocument document) {
        // Serialization goes through the shared compressed Gson instance.
        return FlashReplayGson.COMPRESSED.toJson(Objects.requireNonNull(document, "document"));
    }

    public static CameraPathDocument fromJson(String json) {
        return FlashReplayGson.COMPRESSED.fromJson(Objects.requireNonNull(json, "json"), CameraPathDocument.class);
    }

    private static CameraPathSample sampleAt(TickSampler sampler, int tick) {
        return sampleAt(sampler, (float) tick);
    }

    private static CameraPathSample sampleAt(TickSampler sampler, float tick) {
        CameraSample sample = sampler.sample(tick);
        // A null or unresolved sample aborts the whole export with IllegalStateException naming
        // the tick.
        if (sample == null || !sample.cameraResolved()) {
            throw new IllegalStateException("Camera path sample is unresolved at tick " + formatTick(tick));
        }
        CameraPose pose = sample.pose();
        return new CameraPathSample(tick, pose.position(), pose.yaw(), pose.pitch(), pose.roll(), pose.fov());
    }

    private static String formatTick(float tick) {
        int rounded = Math.round(tick);
        // Ticks within 0.0001 of a whole number print as integers: 12.00003 becomes "12", while
        // 12.5 stays "12.5".
        if (Math.abs(tick - rounded) < 0.0001f) {
            return Integer.toString(rounded);
        }
        return Float.toString(tick);
    }

    /**
     * Same bounds as CameraPathDocument, checked up front so a bad range fails before the sampler
     * is called.
     */
    private static void validateRange(int startTick, int endTick, int stepTicks) {
        if (startTick < 0) {
            throw new IllegalArgumentException("startTick must be non-negative");
        }
        if (endTick < startTick) {
            throw new IllegalArgumentException("endTick must be greater than or equal to startTick");
        }
        if (stepTicks <= 0) {
            throw new IllegalArgumentException("stepTicks must be positive");
        }
    }

    @FunctionalInterface
    public interface TickSampler {

        /**
         * Takes a float so exportAtTicks can sample between whole ticks.
         */
        CameraSample sample(float tick);
    }
}
