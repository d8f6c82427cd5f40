/*
 * At startup, finds recording folders that still hold metadata and so can be recovered, and
 * decides whether stale recording folders may be deleted.
 */
package com.mivefen.flashreplay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

final class StartupCleanupTasks {
    private StartupCleanupTasks() {
    }

    /**
     * Looks only at the direct children of the folder, and a missing folder gives an empty list.
     * Results are sorted by folder name, so the order does not depend on the file system. The try
     * block closes the directory stream.
     */
    static List<Path> findRecoverableRecordingFolders(Path replayFolderPath) throws IOException {
        if (!Files.exists(replayFolderPath)) {
            return List.of();
        }

        try (var entries = Files.list(replayFolderPath)) {
            return entries
                    .filter(Files::isDirectory)
                    .filter(StartupCleanupTasks::hasRecoveryMetadata)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
        }
    }

    /**
     * Deletion is allowed only when no folder is recoverable; a single folder with metadata blocks
     * it.
     */
    static boolean shouldDeleteStaleRecordingFolders(List<Path> recoverableFolders) {
        return recoverableFolders.isEmpty();
    }

    private static boolean hasRecoveryMetadata(Path path) {
        // Either the current metadata file or its ".old" copy is enough for a folder to count as
        // recoverable.
        return Files.exists(path.resolve("metadata.json"))
                || Files.exists(path.resolve("metadata.json.old"));
    }
}
