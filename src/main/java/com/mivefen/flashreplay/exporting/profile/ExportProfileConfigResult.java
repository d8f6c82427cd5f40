package com.mivefen.flashreplay.exporting.profile;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * What applying a seed profile changed outside the config: the bitrate field's text and the PNG
 * file pattern (null = leave as is), and warnings about values the capabilities could not honour.
 */
public record ExportProfileConfigResult(@Nullable String bitrateText, @Nullable String pngSequenceFormat, List<String> warnings) {
    public ExportProfileConfigResult {
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }
}
