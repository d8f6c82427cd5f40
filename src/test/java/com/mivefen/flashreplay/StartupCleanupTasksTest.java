/*
 * Checks findRecoverableRecordingFolders on a replay folder: only directories holding
 * metadata.json or metadata.json.old count, and they come back sorted by name.
 * shouldDeleteStaleRecordingFolders answers false when any are found and true when none are,
 * including for a folder that does not exist.
 */
package com.mivefen.flashreplay;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartupCleanupTasksTest {
    @TempDir
    Path replays;

    @Test
    void findsUnfinishedRecordingFoldersByCurrentOrOldMetadata() throws Exception {
        // The folders are created in the order b, a, c, but the expected result is a then b, so
        // the result must be sorted. c-no-metadata and the loose .zip file must both be left out.
        Files.createDirectories(replays.resolve("b-current"));
        Files.writeString(replays.resolve("b-current/metadata.json"), "{}");
        Files.createDirectories(replays.resolve("a-old-only"));
        Files.writeString(replays.resolve("a-old-only/metadata.json.old"), "{}");
        Files.createDirectories(replays.resolve("c-no-metadata"));
        Files.writeString(replays.resolve("loose-file.zip"), "");

        List<Path> found = StartupCleanupTasks.findRecoverableRecordingFolders(replays);

        assertEquals(List.of(replays.resolve("a-old-only"), replays.resolve("b-current")), found);
        assertFalse(StartupCleanupTasks.shouldDeleteStaleRecordingFolders(found));
    }

    @Test
    void missingFolderHasNothingToRecover() throws Exception {
        // A folder that does not exist yields an empty list rather than an exception.
        List<Path> found = StartupCleanupTasks.findRecoverableRecordingFolders(replays.resolve("absent"));
        assertTrue(found.isEmpty());
        assertTrue(StartupCleanupTasks.shouldDeleteStaleRecordingFolders(found));
    }
}
