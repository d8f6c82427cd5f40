/*
 * Checks that listing a replay folder yields folder rows and replay rows, and that filtering and
 * sorting put folders first and then order the replays by the chosen key. writeReplay builds a zip
 * holding only a metadata.json entry, written through the mod's pretty Gson. names turns rows into
 * plain strings for comparison, and sorted calls filterAndSort with an extra matcher that never
 * matches. The same listing is then checked under several sort keys and one filter.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.record.ReplayMetadata;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplaySelectionListingTest {
    @TempDir
    Path replays;

    private void writeReplay(String file, String name, String world, int totalTicks) throws IOException {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.name = name;
        metadata.worldName = world;
        metadata.totalTicks = totalTicks;
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(replays.resolve(file)))) {
            zip.putNextEntry(new ZipEntry("metadata.json"));
            zip.write(FlashReplayGson.PRETTY.toJson(metadata.toJson()).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
    }

    /**
     * Folders get a trailing slash so a folder and a replay with the same name stay
     * distinguishable, and replays show their summary's name. The switch covers both row kinds, so
     * it needs no default branch.
     */
    private static List<String> names(List<PendingSelectionEntry> rows) {
        return rows.stream().map(row -> switch (row) {
            case PendingSelectionEntry.Folder folder -> folder.filename() + "/";
            case PendingSelectionEntry.Replay replay -> replay.summary().getReplayName();
        }).toList();
    }

    private static List<PendingSelectionEntry> sorted(List<PendingSelectionEntry> rows, String filter, ReplaySorting sorting, boolean descending) {
        // The extra matcher always answers false, so only filterAndSort's own checks decide which
        // rows pass the filter.
        return PendingSelectionEntry.filterAndSort(rows, filter, sorting, descending, (summary, needle) -> false);
    }

    @Test
    void listsFoldersAndReplaysThenFiltersAndSortsWithFoldersFirst() throws IOException {
        writeReplay("a.zip", "Castle tour", "Kingdom", 400);
        writeReplay("b.zip", "Boss fight", "Nether run", 1200);
        writeReplay("c.flashreplay", "Arena", "Kingdom", 200);
        // A file that is not a zip is still expected to be listed as a replay named "broken" after
        // its file name, while notes.txt is expected to be left out.
        Files.writeString(replays.resolve("broken.zip"), "not a zip");
        Files.writeString(replays.resolve("notes.txt"), "ignored");
        Files.createDirectories(replays.resolve("archive"));

        List<PendingSelectionEntry> rows = PendingSelectionEntry.list(List.of(replays));

        assertEquals(List.of("archive/", "Arena", "Boss fight", "Castle tour", "broken"),
                names(sorted(rows, "", ReplaySorting.REPLAY_NAME, true)));
        // Durations 1200, 400 and 200 give Boss fight, Castle tour, Arena, and the unreadable
        // broken row comes last under both keys.
        assertEquals(List.of("archive/", "Boss fight", "Castle tour", "Arena", "broken"),
                names(sorted(rows, "", ReplaySorting.DURATION, true)));
        // The lowercase "kingdom" matches the world name "Kingdom" of Castle tour and Arena. The
        // folder, Boss fight in "Nether run" and broken all drop out, leaving 400 before 200.
        assertEquals(List.of("Castle tour", "Arena"),
                names(sorted(rows, "kingdom", ReplaySorting.DURATION, true)));

        // A replay's id is its file name with the extension, so "broken.zip" picks out the
        // unreadable row.
        PendingSelectionEntry.Replay broken = rows.stream()
                .filter(PendingSelectionEntry.Replay.class::isInstance)
                .map(PendingSelectionEntry.Replay.class::cast)
                .filter(replay -> replay.summary().getReplayId().equals("broken.zip"))
                .findFirst()
                .orElseThrow();
        assertFalse(broken.summary().canOpen());
        // Every other replay, including the .flashreplay file, must be openable.
        assertTrue(rows.stream()
                .filter(PendingSelectionEntry.Replay.class::isInstance)
                .map(PendingSelectionEntry.Replay.class::cast)
                .filter(replay -> !replay.summary().getReplayId().equals("broken.zip"))
                .allMatch(replay -> replay.summary().canOpen()));
    }
}
