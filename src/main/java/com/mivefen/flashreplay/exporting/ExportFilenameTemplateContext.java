package com.mivefen.flashreplay.exporting;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * User-facing export filename placeholders. Marker tokens stay in the text template as
 * {@code %name%} and the surrounding literal filename is copied unchanged.
 * {@code %date%} and {@code %time%} are ISO local date/time strings.
 */
public record ExportFilenameTemplateContext(
        LocalDateTime dateTime,
        String replayName,
        String sceneName,
        String projectName,
        String shotName,
        String takeName,
        String profileName,
        String range,
        String resolution,
        String version,
        int sequence
) {
    /**
     * Placeholder value for input that is absent or blank.
     */
    private static final String UNKNOWN = "unknown";

    public ExportFilenameTemplateContext {
        // Nanoseconds are dropped so %time% has no fraction. When seconds are also zero, LocalTime
        // prints only hours and minutes, for example 14:03.
        dateTime = Objects.requireNonNull(dateTime, "dateTime").withNano(0);
        replayName = valueOrUnknown(replayName);
        sceneName = valueOrUnknown(sceneName);
        projectName = valueOrUnknown(projectName);
        shotName = valueOrUnknown(shotName);
        takeName = valueOrUnknown(takeName);
        profileName = valueOrUnknown(profileName);
        range = valueOrUnknown(range);
        resolution = valueOrUnknown(resolution);
        version = valueOrUnknown(version);
    }

    private static String valueOrUnknown(String value) {
        // Surrounding whitespace is stripped, for example " Main " becomes "Main". The sequence
        // number is not normalized.
        return value == null || value.isBlank() ? UNKNOWN : value.strip();
    }
}
