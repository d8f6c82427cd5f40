/*
 * Checks that two recordings can be merged into one replay archive and that the chunk planner
 * flags clashing chunk contents. The first test records two 30-tick replays and merges them
 * through ReplayArchiveAssemblyJob on the calling thread. It then classifies the output's health
 * and reads its game times back. The second test calls ReplayChunkAssemblyPlanner.plan directly on
 * three source chunks and inspects the conflicts it reports.
 */
package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.io.assembly.ReplayAssemblySource;
import com.mivefen.flashreplay.io.assembly.ReplayChunkAssemblyPlanner;
import com.mivefen.flashreplay.record.RecorderTest;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayHealthReport;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayArchiveAssemblyJobTest {
    @Test
    void twoReplaysCombineIntoOneThatReadsBack(@TempDir Path folder) throws Exception {
        // Each source is a freshly finished 30-tick recording under its own name, both in the
        // overworld dimension.
        List<ReplayAssemblySource> sources = List.of(
                new ReplayAssemblySource("alex", RecorderTest.record(folder, "alex", CaptureMode.NORMAL, 30).finish(), 0, "minecraft:overworld"),
                new ReplayAssemblySource("steve", RecorderTest.record(folder, "steve", CaptureMode.NORMAL, 30).finish(), 0, "minecraft:overworld"));
        // The default name is built from the source names; as the assertion below pins, here it
        // resolves to "Assembly of alex, steve.zip" inside folder.
        Path output = ReplayArchiveAssemblyJob.nextAvailableOutput(folder, ReplayArchiveAssemblyJob.defaultReplayName(sources));

        // Runnable::run as the executor makes the job's work run on this thread, so join only
        // collects an already computed result.
        ReplayArchiveAssemblyJob.Result result = ReplayArchiveAssemblyJob.start(
                new ReplayArchiveAssemblyJob.Request("both", sources, output), Runnable::run).join();

        assertEquals(folder.resolve("Assembly of alex, steve.zip"), result.output());
        ReplayHealthReport health = ReplayHealthClassifier.classify(output);
        // The chunks are rewritten, so their payload manifests are cleared: a warning, no repair.
        assertTrue(health.state().canOpenWithoutRepair(), health.problems().toString());
        assertEquals("both", health.metadata().name);
        assertEquals(4, health.metadata().chunks.size());
        // Each recording holds game times 0 to 29, and the merged replay must yield alex's 30
        // values followed by steve's 30, 60 in all.
        List<Long> oneReplay = LongStream.range(0, 30).boxed().toList();
        assertEquals(Stream.concat(oneReplay.stream(), oneReplay.stream()).toList(), RecorderTest.readGameTimes(output, new int[1]));
    }

    @Test
    void chunkWithTwoContentsIsAConflictEvenIfOneWasFirstSeenElsewhere() {
        ReplayChunkAssemblyPlanner.ChunkKey spawn = new ReplayChunkAssemblyPlanner.ChunkKey("minecraft:overworld", 0, 0);
        ReplayChunkAssemblyPlanner.ChunkKey village = new ReplayChunkAssemblyPlanner.ChunkKey("minecraft:overworld", 4, 2);
        // "ocean" appears twice but under different keys, so it causes no conflict; the village
        // key carries both "houses" and "ocean", so it does.
        ReplayChunkAssemblyPlanner.Plan plan = ReplayChunkAssemblyPlanner.plan(List.of(
                new ReplayChunkAssemblyPlanner.SourceChunk("alex", 0, spawn, "ocean"),
                new ReplayChunkAssemblyPlanner.SourceChunk("alex", 1, village, "houses"),
                new ReplayChunkAssemblyPlanner.SourceChunk("steve", 0, village, "ocean")));

        // The conflict holds the integers of the village entries in input order, alex's 1 before
        // steve's 0, and the spawn chunk is absent.
        assertEquals(List.of(new ReplayChunkAssemblyPlanner.Conflict(village, List.of(1, 0))), plan.conflicts());
    }
}
