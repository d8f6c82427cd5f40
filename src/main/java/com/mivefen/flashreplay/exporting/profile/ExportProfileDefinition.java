package com.mivefen.flashreplay.exporting.profile;

import org.jetbrains.annotations.Nullable;

/**
 * One entry of the profile library. Codec and container ids are the enum names of VideoCodec,
 * AudioCodec and VideoContainer; a null audio id means no audio. A bitrate of 0 means the
 * encoder's ceiling.
 */
public record ExportProfileDefinition(
        String id,
        String name,
        String videoCodecId,
        @Nullable String audioCodecId,
        String containerId,
        int width,
        int height,
        double fps,
        int bitrateKbps,
        Origin origin
) {
    public enum Origin {
        BUILT_IN,
        CUSTOM;

        /** Built-in presets cannot be overwritten or deleted. */
        public boolean isEditable() {
            return this == CUSTOM;
        }
    }
}
