/*
 * Holds the fixed built-in profile definitions, all of origin BUILT_IN, and hands them out through
 * builtIns. Their ids carry a builtin- prefix, which the random UUID ids made by capture do not
 * have.
 */
package com.mivefen.flashreplay.exporting.profile;

import java.util.List;

/**
 * The built-in entries of the profile library; they are always present and never editable.
 */
public final class ExportProfilePresets {
    /**
     * List.of makes the list unmodifiable, so builtIns returns it without a copy. The ProRes
     * entry's bitrate of 0 makes apply choose the maximum bitrate.
     */
    private static final List<ExportProfileDefinition> BUILT_INS = List.of(
            new ExportProfileDefinition("builtin-youtube-1080p60", "YouTube 1080p60", "H264", "AAC", "MP4",
                    1920, 1080, 60, 24_000, ExportProfileDefinition.Origin.BUILT_IN),
            new ExportProfileDefinition("builtin-youtube-4k60", "YouTube 4K60", "H264", "AAC", "MP4",
                    3840, 2160, 60, 68_000, ExportProfileDefinition.Origin.BUILT_IN),
            new ExportProfileDefinition("builtin-vertical-short", "Vertical short", "H264", "AAC", "MP4",
                    1080, 1920, 30, 12_000, ExportProfileDefinition.Origin.BUILT_IN),
            new ExportProfileDefinition("builtin-prores-master", "ProRes master", "PRO_RES", "AAC", "MOV",
                    1920, 1080, 60, 0, ExportProfileDefinition.Origin.BUILT_IN)
    );

    private ExportProfilePresets() {
    }

    public static List<ExportProfileDefinition> builtIns() {
        return BUILT_INS;
    }
}
