/*
 * Turns PCM into a one-byte-per-frame loudness waveform and shrinks it to a requested length.
 * extract first scans the whole buffer in peakWindowedAmplitude to find the loudest windowed
 * average, then rewinds and scales each frame against it. downsample then averages runs of frames
 * into bins. Loudness 0..255 is stored shifted into a signed byte.
 */
package com.mivefen.flashreplay.sound;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

final class AudioWaveform {

    private static final int AMPLITUDE_WINDOW_DIVISOR = 40;

    private AudioWaveform() {
    }

    /**
     * Maps the stored signed byte back to 0..255, for example -128 to 0 and 127 to 255, so
     * averages are taken over unsigned loudness.
     */
    private static int magnitudeOf(final byte sample) {
        return sample + 128;
    }

    private static byte sampleOfMagnitude(final int magnitude) {
        return (byte) (magnitude - 128);
    }

    private static int readValue(final ByteBuffer pcm, final boolean readShort) {
        return readShort ? pcm.getShort() : pcm.get();
    }

    static byte[] downsample(final byte[] waveform, final int targetLength) {
        if (waveform.length == targetLength) {
            return waveform;
        }

        final byte[] out = new byte[targetLength];

        if (targetLength == 0) {
            return out;
        }

        // Upsampling does not interpolate: the input is copied to the front and the remaining
        // entries stay 0.
        if (targetLength > waveform.length) {
            System.arraycopy(waveform, 0, out, 0, waveform.length);
            return out;
        }

        // Bin i covers [i*len/target, (i+1)*len/target). For len 10 and target 4 the bins are 0-1,
        // 2-4, 5-6 and 7-9. The long cast keeps i*len from overflowing.
        for (int i = 0; i < targetLength; i++) {
            final int from = (int) ((long) i * waveform.length / targetLength);
            final int to = Math.min(waveform.length,
                    (int) ((long) (i + 1) * waveform.length / targetLength));

            if (to <= from) {
                continue;
            }

            long total = 0;
            for (int j = from; j < to; j++) {
                total += magnitudeOf(waveform[j]);
            }

            out[i] = sampleOfMagnitude((int) (total / (to - from)));
        }

        return out;
    }

    static byte[] extract(final ByteBuffer pcm, final AudioFormat format) {
        final boolean stereo = format.getChannels() == 2;
        final boolean readShort = format.getSampleSizeInBits() == 16;
        final int sampleCount = pcm.remaining() / format.getFrameSize();
        // Counts single values, not frames. At 48000 Hz the window is 1200 values, which is 600
        // frames for stereo.
        final int amplitudeWindow = (int) Math.ceil(format.getSampleRate() / (float) AMPLITUDE_WINDOW_DIVISOR);
        final float maxAmplitude = peakWindowedAmplitude(pcm, readShort, amplitudeWindow);

        // The peak scan consumed the buffer, so reading restarts at 0. This reset and the final
        // one assume the data begins at position 0.
        pcm.position(0);

        final byte[] waveform = new byte[sampleCount];

        for (int i = 0; i < sampleCount; i++) {
            float v = Math.abs(readValue(pcm, readShort)) / maxAmplitude;

            if (stereo) {
                final float other = Math.abs(readValue(pcm, readShort)) / maxAmplitude;
                v = (v + other) / 2;
            }

            // Values above the windowed peak clip at 255 before the shift into a signed byte.
            waveform[i] = (byte) (Math.max(0, Math.min(255, v * 255)) - 128);
        }

        pcm.position(0);
        return waveform;
    }

    private static float peakWindowedAmplitude(final ByteBuffer pcm, final boolean readShort, final int amplitudeWindow) {
        // Starting at 1 keeps the divisor in extract non-zero for silent audio.
        float maxAmplitude = 1;

        while (pcm.hasRemaining()) {
            long totalAmplitude = 0;
            int totalSamples = 0;

            for (int i = 0; i < amplitudeWindow && pcm.hasRemaining(); i++) {
                totalAmplitude += Math.abs(readValue(pcm, readShort));
                totalSamples += 1;
            }

            final float amplitudeOverWindow = (float) (totalAmplitude / (double) totalSamples);
            maxAmplitude = Math.max(maxAmplitude, amplitudeOverWindow);
        }

        return maxAmplitude;
    }
}
