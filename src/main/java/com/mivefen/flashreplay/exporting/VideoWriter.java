package com.mivefen.flashreplay.exporting;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.FloatBuffer;

import org.jetbrains.annotations.Nullable;

public interface VideoWriter extends AutoCloseable {
    void encode(NativeImage frame, @Nullable FloatBuffer audio);
    void finish();

    /** Encodes a video frame with no audio samples. */
    default void encodeVideoOnly(NativeImage frame) { encode(frame, null); }

    /**
     * Whether this writer accepts audio fed via {@link #encode}. Defaults to {@code true}.
     */
    default boolean acceptsAudioInput() { return true; }

    /** Convenience: finish the stream, then release resources. */
    default void finishAndClose() {
        // close() runs even if finish() throws; if close() also throws, its exception replaces the
        // one from finish().
        try { finish(); } finally { close(); }
    }

    /**
     * A no-op without a checked exception, so try-with-resources on a VideoWriter needs no catch.
     */
    @Override default void close() {}
}
