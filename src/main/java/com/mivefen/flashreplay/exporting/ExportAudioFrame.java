package com.mivefen.flashreplay.exporting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Render-specific audio frame plan: exactly how many fixed-rate samples this export frame
 * captures and the directly allocated output buffer.
 */
final class ExportAudioFrame {
    private ExportAudioFrame() {
    }

    private static final int SAMPLE_RATE = 48_000;
    private static final int BYTES_PER_FLOAT = Float.BYTES;

    record Plan(double remainingSamples, int renderSamples, int channels) {
        /**
         * Samples are floats, one per channel. For example, 800 stereo samples take 800 * 4 * 2 =
         * 6400 bytes.
         */
        int byteSize() {
            return renderSamples * BYTES_PER_FLOAT * channels;
        }
    }

    /**
     * Accumulates the fractional sample count between frames: {@link #SAMPLE_RATE} / framerate
     * rarely divides evenly, so the fraction is carried into the next frame instead of drifting.
     */
    static Plan planNextFrame(double carriedSamples, double framerate, boolean stereoAudio) {
        // At 60 fps each frame needs exactly 800 samples. At 144 fps it is 333.33, so frames
        // render 333 and carry the fraction until a 334-sample frame catches up.
        double totalSamples = carriedSamples + SAMPLE_RATE / framerate;
        // Truncation keeps the carry in [0, 1) as long as it starts there.
        int renderSamples = (int) totalSamples;
        int channels = stereoAudio ? 2 : 1;
        return new Plan(totalSamples - renderSamples, renderSamples, channels);
    }

    /**
     * Audio frames are rendered directly into native memory — LWJGL accepts the nio buffer
     * directly, so no staging copy or staging buffer is needed.
     */
    static FloatBuffer allocateBuffer(Plan plan) {
        return ByteBuffer.allocateDirect(plan.byteSize())
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
    }
}
