/*
 * Builds a coarse loudness envelope for PCM audio placed on a replay timeline of totalTicks ticks,
 * which is split into targetBins equal bins. Callers feed any number of frames through addFrame,
 * which sums absolute sample values per bin and widens the covered tick span. They then call
 * finish once to get an Envelope holding only the covered bins, scaled against the loudest bin
 * average.
 */
package com.mivefen.flashreplay.sound.index;

import java.util.Arrays;

final class PcmEnvelopeAccumulator {

    private final int totalTicks;
    private final int targetBins;
    private final long[] absoluteAmplitude;
    private final int[] sampleCounts;
    /**
     * These sentinels stay at Integer.MAX_VALUE and -1 until a frame is accepted, and finish reads
     * them as no audio at all.
     */
    private int firstTick = Integer.MAX_VALUE;
    private int endTick = -1;

    PcmEnvelopeAccumulator(int totalTicks, int targetBins) {
        this.totalTicks = Math.max(1, totalTicks);
        this.targetBins = Math.max(1, targetBins);
        this.absoluteAmplitude = new long[this.targetBins];
        this.sampleCounts = new int[this.targetBins];
    }

    void addFrame(int startTick, short[] rawPcm, int sampleRate) {
        if (rawPcm == null || rawPcm.length == 0 || sampleRate <= 0) {
            return;
        }
        int clampedStart = Math.max(0, Math.min(this.totalTicks, startTick));
        // Each second of samples counts as 20 ticks, rounded up to at least one tick; 960 samples
        // at 48000 Hz give 0.4 ticks, so 1 tick.
        int durationTicks = Math.max(1, (int) Math.ceil((rawPcm.length * 20.0) / sampleRate));
        this.firstTick = Math.min(this.firstTick, clampedStart);
        this.endTick = Math.max(this.endTick, Math.min(this.totalTicks, clampedStart + durationTicks));

        for (int offset = 0; offset < rawPcm.length; offset++) {
            double sourceTick = clampedStart + offset * 20.0 / sampleRate;
            // Maps the sample's fractional tick to a bin, clamped into range; with 100 ticks and
            // 50 bins, tick 37.5 falls in bin 18.
            int bin = Math.min(this.targetBins - 1,
                    Math.max(0, (int) Math.floor(sourceTick / this.totalTicks * this.targetBins)));
            this.absoluteAmplitude[bin] += Math.abs(rawPcm[offset]);
            this.sampleCounts[bin]++;
        }
    }

    Envelope finish() {
        if (this.firstTick == Integer.MAX_VALUE || this.endTick < 0) {
            return Envelope.empty();
        }
        // Only the bins from the first to the last covered tick are emitted; ticks 10 to 25 of 100
        // with 50 bins give bins 5 up to 13, eight bytes.
        int firstBin = Math.min(this.targetBins - 1,
                Math.max(0, (int) Math.floor(this.firstTick / (double) this.totalTicks * this.targetBins)));
        int endBinExclusive = Math.min(this.targetBins,
                Math.max(firstBin + 1,
                        (int) Math.ceil(this.endTick / (double) this.totalTicks * this.targetBins)));

        // Starting at 1.0 keeps very quiet audio from being scaled up to full height and avoids
        // dividing by zero when every bin is silent.
        double normalization = 1.0;
        double[] average = new double[this.targetBins];
        for (int index = firstBin; index < endBinExclusive; index++) {
            if (this.sampleCounts[index] > 0) {
                average[index] = (double) this.absoluteAmplitude[index] / this.sampleCounts[index];
                normalization = Math.max(normalization, average[index]);
            }
        }

        byte[] bins = new byte[endBinExclusive - firstBin];
        Arrays.fill(bins, (byte) Byte.MIN_VALUE);
        for (int index = firstBin; index < endBinExclusive; index++) {
            // Scales to 0..255 and then shifts into a signed byte, so silence stores -128 and the
            // loudest bin stores 127; a bin at half the peak rounds to 128 and stores 0.
            int byteValue = (int) Math.round(Math.min(255.0, average[index] / normalization * 255.0));
            bins[index - firstBin] = (byte) (byteValue - 128);
        }
        return new Envelope(this.firstTick, Math.max(1, this.endTick - this.firstTick), bins);
    }

    record Envelope(int startTick, int durationTicks, byte[] bins) {
        /**
         * Clamps negative values and copies the array so the caller's array cannot change the
         * record; the accessor also returns a copy.
         */
        Envelope {
            startTick = Math.max(0, startTick);
            durationTicks = Math.max(0, durationTicks);
            bins = bins == null ? new byte[0] : bins.clone();
        }

        static Envelope empty() {
            return new Envelope(0, 0, new byte[0]);
        }

        boolean isEmpty() {
            return this.durationTicks <= 0 || this.bins.length == 0;
        }

        public byte[] bins() {
            return this.bins.clone();
        }
    }
}
