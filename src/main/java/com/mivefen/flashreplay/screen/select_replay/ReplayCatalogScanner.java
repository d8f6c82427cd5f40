/*
 * Gathers the immediate entries of several replay folders into one list. Null, duplicate, missing
 * and non-directory roots are skipped, and so are entries already seen under another root. When
 * one root fails, the failure is recorded and logged and scanning moves on to the next root. The
 * DirectoryReader parameter lets the listing step be replaced; the one-argument scan lists with a
 * directory stream. Both result lists are immutable copies.
 */
package com.mivefen.flashreplay.screen.select_replay;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ReplayCatalogScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/replay-catalog-scanner");

    private ReplayCatalogScanner() {
    }

    static ScanResult scan(List<Path> roots) {
        return scan(roots, ReplayCatalogScanner::listDirectory);
    }

    static ScanResult scan(List<Path> roots, DirectoryReader directoryReader) {
        if (roots == null || roots.isEmpty()) {
            return new ScanResult(List.of(), List.of());
        }

        Set<Path> seenRoots = new LinkedHashSet<>();
        Set<Path> seenEntries = new LinkedHashSet<>();
        List<Path> entries = new ArrayList<>();
        List<ScanFailure> failures = new ArrayList<>();

        for (Path root : roots) {
            if (root == null) {
                continue;
            }

            // Roots are compared by absolute, normalized form, so "a/../b" and "b" count once.
            Path normalizedRoot = root.toAbsolutePath().normalize();
            // Because seenRoots.add runs first, a missing root still marks its path as seen.
            if (!seenRoots.add(normalizedRoot) || !Files.exists(root) || !Files.isDirectory(root)) {
                continue;
            }

            try {
                for (Path entry : directoryReader.list(root)) {
                    Path normalizedEntry = entry.toAbsolutePath().normalize();
                    if (seenEntries.add(normalizedEntry)) {
                        // Duplicates are detected by normalized form, but the path is stored as
                        // the reader returned it.
                        entries.add(entry);
                    }
                }
            } catch (IOException | RuntimeException e) {
                failures.add(new ScanFailure(root, e.getMessage()));
                LOGGER.warn("Failed to scan replay folder {}", root, e);
            }
        }

        return new ScanResult(List.copyOf(entries), List.copyOf(failures));
    }

    private static List<Path> listDirectory(Path root) throws IOException {
        List<Path> entries = new ArrayList<>();
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(root)) {
            for (Path path : directoryStream) {
                entries.add(path);
            }
        }
        return entries;
    }

    interface DirectoryReader {
        List<Path> list(Path directory) throws IOException;
    }

    record ScanResult(List<Path> entries, List<ScanFailure> failures) {
        ScanResult {
            // A null list becomes empty.
            entries = entries == null ? List.of() : List.copyOf(entries);
            failures = failures == null ? List.of() : List.copyOf(failures);
        }
    }

    record ScanFailure(Path root, String message) {
    }
}
