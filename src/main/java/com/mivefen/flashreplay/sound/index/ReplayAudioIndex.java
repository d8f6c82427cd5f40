/*
 * Holds the result of indexing a replay's audio: its length in ticks, waveform layers for PCM
 * sources, int bins of sound activity and warning texts. Each record's compact constructor turns
 * nulls into empty values, clamps negative ticks to 0 and copies lists and arrays. The array
 * accessors hand out copies, so later changes to the caller's arrays or lists do not reach a built
 * index.
 */
package com.mivefen.flashreplay.sound.index;

import java.util.List;
import java.util.Objects;

public record ReplayAudioIndex(int totalTicks, List<PcmLayer> pcmLayers, SoundActivity soundActivity,
        List<String> warnings) {

    public ReplayAudioIndex {
        totalTicks = Math.max(0, totalTicks);
        pcmLayers = pcmLayers == null ? List.of() : List.copyOf(pcmLayers);
        soundActivity = soundActivity == null ? new SoundActivity(new int[0]) : soundActivity;
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }

    public static ReplayAudioIndex empty(int totalTicks) {
        return new ReplayAudioIndex(totalTicks, List.of(), new SoundActivity(new int[0]), List.of());
    }

    public enum PcmSource {
        IMPORTED,
        SIMPLE_VOICE_CHAT,
        PLASMO_VOICE
    }

    public record PcmLayer(String id, PcmSource source, int startTick, int durationTicks,
            byte[] waveformBins, String label) {

        public PcmLayer {
            id = Objects.requireNonNull(id, "id");
            source = Objects.requireNonNull(source, "source");
            startTick = Math.max(0, startTick);
            durationTicks = Math.max(0, durationTicks);
            waveformBins = waveformBins == null ? new byte[0] : waveformBins.clone();
            // label falls back to an empty string, while id and source must be non-null.
            label = label == null ? "" : label;
        }

        @Override
        public byte[] waveformBins() {
            return this.waveformBins.clone();
        }
    }

    public record SoundActivity(int[] bins) {

        public SoundActivity {
            bins = bins == null ? new int[0] : bins.clone();
        }

        @Override
        public int[] bins() {
            return this.bins.clone();
        }

        /**
         * Also reports empty when every bin is zero or negative, not only when the array has no
         * bins.
         */
        public boolean isEmpty() {
            for (int value : this.bins) {
                if (value > 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
