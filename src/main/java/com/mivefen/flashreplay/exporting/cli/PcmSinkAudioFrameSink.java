package com.mivefen.flashreplay.exporting.cli;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.util.Objects;

/**
 * {@link AudioFrameSink} adapter that forwards to an underlying
 * {@link CliAudioPcmSink}, wrapping checked {@link IOException}s in
 * {@link UncheckedIOException} so they don't leak through {@link AudioFrameSink}.
 */
public final class PcmSinkAudioFrameSink implements AudioFrameSink {
    /**
     * This adapter owns the sink: close() closes it.
     */
    private final CliAudioPcmSink sink;

    public PcmSinkAudioFrameSink(CliAudioPcmSink sink) {
        this.sink = Objects.requireNonNull(sink, "sink");
    }

    /** @return the path the underlying sink is writing to. */
    public Path path() {
        return sink.path();
    }

    @Override
    public void accept(FloatBuffer interleavedFloat32Pcm) {
        try {
            // The buffer is passed through as-is; IOException is wrapped with its cause kept.
            sink.append(interleavedFloat32Pcm);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write export audio PCM", e);
        }
    }

    @Override
    public void finish() {
        try {
            sink.finish();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to finalise export audio PCM", e);
        }
    }

    @Override
    public void close() {
        // CliFFmpegVideoWriter.close() catches and ignores this exception; other callers see it.
        try {
            sink.close();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to close export audio PCM sink", e);
        }
    }
}
