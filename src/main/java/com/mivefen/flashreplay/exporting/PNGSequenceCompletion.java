package com.mivefen.flashreplay.exporting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Checks a finished PNG export. Its output is either a folder of numbered frames (a ranged
 * sequence) or a single .png file (one frame, a screenshot or a stage still).
 */
public final class PNGSequenceCompletion {
    private PNGSequenceCompletion() {
    }

    public record CheckResult(boolean passed, List<String> issues) {
        public CheckResult {
            issues = List.copyOf(issues);
        }
    }

    public static CheckResult validate(ExportSettings settings, int writtenFrames) {
        return validatePublishedOutput(settings.output(), writtenFrames);
    }

    public static CheckResult validatePublishedOutput(Path output, int writtenFrames) {
        List<String> issues = new ArrayList<>();
        if (writtenFrames <= 0) {
            issues.add("No PNG frames were written");
        }
        if (isSingleFile(output)) {
            if (!Files.isRegularFile(output)) {
                issues.add("PNG file is missing: " + output);
            } else if (sizeOf(output) <= 0) {
                issues.add("PNG file is empty: " + output);
            } else if (writtenFrames > 1) {
                issues.add("Expected one PNG frame, " + writtenFrames + " were written");
            }
            return new CheckResult(issues.isEmpty(), issues);
        }
        if (!Files.isDirectory(output)) {
            issues.add("PNG sequence folder is missing: " + output);
            return new CheckResult(false, issues);
        }
        long found = countPngFiles(output, issues);
        if (found >= 0 && found < writtenFrames) {
            issues.add("PNG sequence has " + found + " of " + writtenFrames + " frames");
        }
        return new CheckResult(issues.isEmpty(), issues);
    }

    /** A path ending in .png that is not a folder is a single-frame output. */
    static boolean isSingleFile(Path output) {
        Path fileName = output.getFileName();
        return fileName != null && fileName.toString().toLowerCase(Locale.ROOT).endsWith(".png") && !Files.isDirectory(output);
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            return -1;
        }
    }

    private static long countPngFiles(Path folder, List<String> issues) {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(file -> Files.isRegularFile(file)
                    && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")
                    && sizeOf(file) > 0).count();
        } catch (IOException e) {
            issues.add("PNG sequence folder cannot be read: " + e.getMessage());
            return -1;
        }
    }
}
