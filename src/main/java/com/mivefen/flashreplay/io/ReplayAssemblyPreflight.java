/*
 * Checks a list of assembly sources and gathers every problem found rather than stopping at the
 * first. Each source is checked for duplicate ids and archive paths, then for a regular file, then
 * for a health state that opens without repair. Only then is its data version compared against the
 * first healthy member. The caller gets one Result whose flag is true only when nothing was
 * reported.
 */
package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.io.assembly.ReplayAssemblySource;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayHealthReport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks member archives before an assembly starts: each source id and archive is used once, each
 * archive exists and opens without repair, and all were recorded with the same game data version.
 */
final class ReplayAssemblyPreflight {
    private ReplayAssemblyPreflight() {
    }

    record Result(boolean canAssemble, List<String> problems) {
        Result {
            problems = List.copyOf(problems);
        }
    }

    static Result check(List<ReplayAssemblySource> sources) {
        List<String> problems = new ArrayList<>();
        // A null or empty list returns a single problem straight away.
        if (sources == null || sources.isEmpty()) {
            return new Result(false, List.of("No replays were chosen"));
        }
        Set<String> sourceIds = new HashSet<>();
        Set<Path> archives = new HashSet<>();
        Integer dataVersion = null;
        for (ReplayAssemblySource source : sources) {
            if (!sourceIds.add(source.sourceId())) {
                problems.add("Source " + source.sourceId() + " is listed twice");
            }
            // Paths are made absolute and normalized, so "dir/../a.zip" and "a.zip" count as the
            // same archive.
            if (!archives.add(source.archive().toAbsolutePath().normalize())) {
                problems.add("Replay " + source.archive().getFileName() + " is listed twice");
            }
            if (!Files.isRegularFile(source.archive())) {
                problems.add("Replay " + source.archive().getFileName() + " is not a replay archive");
                // A missing file skips the health and version checks, so it adds no further
                // problems.
                continue;
            }
            ReplayHealthReport health = ReplayHealthClassifier.classify(source.archive());
            if (health.metadata() == null || !health.state().canOpenWithoutRepair()) {
                problems.add("Replay " + source.archive().getFileName() + " is " + health.state());
                continue;
            }
            // The first healthy member sets the reference; with versions 10, 10 and 12, only the
            // third is reported.
            if (dataVersion == null) {
                dataVersion = health.metadata().dataVersion;
            } else if (dataVersion != health.metadata().dataVersion) {
                problems.add("Replay " + source.archive().getFileName() + " was recorded with data version "
                        + health.metadata().dataVersion + ", not " + dataVersion);
            }
        }
        return new Result(problems.isEmpty(), problems);
    }
}
