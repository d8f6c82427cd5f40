/*
 * Converts between a library profile and the live export settings: capture reads the settings into
 * a new custom profile, and apply writes a profile's fields back into them. Codec and container
 * ids are matched to enum constants by exact name through enumOrNull, so an id that no longer
 * names a constant leaves that setting untouched instead of failing. Both directions call
 * validateShape on the settings, and apply also calls ensureAudioCodec after writing.
 */
package com.mivefen.flashreplay.exporting.profile;

import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.exporting.BitrateText;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a library profile to and from the live export settings.
 */
public final class ExportProfileDefinitionConfigBridge {
    private ExportProfileDefinitionConfigBridge() {
    }

    /** A new custom profile with a fresh id holding the current export settings. */
    public static ExportProfileDefinition capture(String name, FlashReplayConfigV1.SubcategoryInternalExport export) {
        // Runs before the resolution and framerate arrays are indexed below.
        export.validateShape();
        int bitrateKbps = 0;
        if (!export.useMaximumBitrate) {
            try {
                // Dividing by 1000 turns the parsed value into kbps, truncating: 24_000_000 stores
                // 24_000 and 1_500 stores 1. A negative result or any parse failure stores 0,
                // which the definition reads as the encoder's ceiling.
                bitrateKbps = Math.max(0, BitrateText.parse(export.bitrate) / 1000);
            } catch (RuntimeException e) {
                bitrateKbps = 0;
            }
        }
        // The audio id is null when audio recording is off or no audio codec is set, and apply
        // turns recording off for a null id. The fps comes from framerate[0], widened from float.
        return new ExportProfileDefinition(
                UUID.randomUUID().toString(),
                name,
                export.videoCodec.name(),
                export.recordAudio && export.audioCodec != null ? export.audioCodec.name() : null,
                export.container.name(),
                export.resolution[0],
                export.resolution[1],
                export.framerate[0],
                bitrateKbps,
                ExportProfileDefinition.Origin.CUSTOM);
    }

    /** Writes the profile into the settings; unknown ids leave that setting as it is. */
    public static void apply(ExportProfileDefinition profile, FlashReplayConfigV1.SubcategoryInternalExport export) {
        VideoContainer container = enumOrNull(VideoContainer.class, profile.containerId());
        if (container != null) {
            export.container = container;
        }
        VideoCodec codec = enumOrNull(VideoCodec.class, profile.videoCodecId());
        if (codec != null) {
            export.videoCodec = codec;
            // The selected encoder index refers to the per-codec encoder array, so a codec change
            // resets it to the first entry.
            export.selectedVideoEncoder = new int[]{0};
        }
        AudioCodec audioCodec = enumOrNull(AudioCodec.class, profile.audioCodecId());
        // A null or unknown audio id turns recording off but keeps the previous audioCodec value.
        export.recordAudio = audioCodec != null;
        if (audioCodec != null) {
            export.audioCodec = audioCodec;
        }
        export.resolution = new int[]{profile.width(), profile.height()};
        // Resolution is always overwritten, even with zeros, while an fps of 0 or below keeps the
        // current framerate.
        if (profile.fps() > 0) {
            export.framerate = new float[]{(float) profile.fps()};
        }
        export.qualityMode = FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.BITRATE;
        // A bitrate of 0 or below selects the maximum bitrate and keeps the old bitrate text.
        // Otherwise 24_000 kbps is formatted from 24_000_000, and multiplyExact throws
        // ArithmeticException above 2_147_483 kbps.
        export.useMaximumBitrate = profile.bitrateKbps() <= 0;
        if (profile.bitrateKbps() > 0) {
            export.bitrate = BitrateText.format(Math.multiplyExact(profile.bitrateKbps(), 1000));
        }
        export.validateShape();
        export.ensureAudioCodec();
    }

    @Nullable
    private static <E extends Enum<E>> E enumOrNull(Class<E> type, @Nullable String name) {
        // A null name is how an absent id, such as no audio, reaches here; an unmatched name also
        // gives null instead of an exception.
        if (name == null) {
            return null;
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
