package com.mivefen.flashreplay.sound;

import java.nio.ByteBuffer;
import java.nio.file.Path;

/**
 * Decodes an audio file via {@link FlashReplayAudioBuffer#readRaw} and produces a low-resolution
 * waveform (averaged per bin) plus the track duration.
 */
public final class AudioWaveformAnalysis {

    private AudioWaveformAnalysis() {
    }

    /**
     * Decodes {@code path} and reduces it to {@code targetBins} waveform bins (at least one). Returns
     * {@code null} when the file cannot be decoded.
     */
    public static Result analyze(final Path path, final int targetBins) {
        // Returns null when the file cannot be decoded, and that null is passed on to the caller.
        final var raw = FlashReplayAudioBuffer.readRaw(path);

        if (raw == null) {
            return null;
        }

        final ByteBuffer pcm = raw.byteBuffer();
        pcm.position(0);

        final byte[] waveform = AudioWaveform.extract(pcm, raw.audioFormat());
        final byte[] bins = AudioWaveform.downsample(waveform, Math.max(1, targetBins));
        // waveform holds one entry per frame, so frames divided by the sample rate gives seconds.
        // For example, 96000 frames at 48000 Hz is 2.0 s.
        final float durationSeconds = waveform.length / raw.audioFormat().getSampleRate();

        return new Result(bins, durationSeconds);
    }

    /**
     * @param waveformBins    downsampled waveform, one byte per bin
     * @param durationSeconds full track duration in seconds
     */
    public record Result(byte[] waveformBins, float durationSeconds) {

        public Result {
            // The array is cloned on the way in and on the way out, so neither the creator nor
            // readers can change the stored bins.
            waveformBins = waveformBins == null ? new byte[0] : waveformBins.clone();
            durationSeconds = Math.max(0f, durationSeconds);
        }

        @Override
        public byte[] waveformBins() {
            return waveformBins.clone();
        }
    }
}
