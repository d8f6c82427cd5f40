package com.mivefen.flashreplay.update;

import java.util.Objects;

import org.apache.maven.artifact.versioning.ComparableVersion;

/**
 * A mod version as written, compared with Maven ordering: 1.2.10 is above 1.2.9 and 1.0-beta is
 * below 1.0. A leading "v" is ignored for the comparison.
 */
public final class ModVersion {
    private final String raw;
    private final ComparableVersion comparable;

    private ModVersion(String raw) {
        this.raw = raw;
        String trimmed = raw.strip();
        if (trimmed.startsWith("v") || trimmed.startsWith("V")) {
            trimmed = trimmed.substring(1);
        }
        this.comparable = new ComparableVersion(trimmed);
    }

    /**
     * Throws for null or blank text, which the checker reports as a failed check.
     */
    public static ModVersion parse(String text) {
        Objects.requireNonNull(text, "version");
        if (text.isBlank()) {
            throw new IllegalArgumentException("version must not be blank");
        }
        return new ModVersion(text);
    }

    public String raw() {
        return raw;
    }

    public boolean isOlderThan(ModVersion other) {
        return comparable.compareTo(other.comparable) < 0;
    }

    @Override
    public String toString() {
        return raw;
    }
}
