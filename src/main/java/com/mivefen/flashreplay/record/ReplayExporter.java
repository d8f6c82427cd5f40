package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.io.ReferencedShardCollector;
import com.mivefen.flashreplay.io.ReplayArchiveAssemblyJob;
import com.mivefen.flashreplay.io.ReplayLevelChunkPacketEncoding;
import com.mivefen.flashreplay.storage.DurableFiles;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.Nullable;

/**
 * Writes replay archives: a tick range of a sealed record folder or archive as a new replay
 * (save-last and highlight clips), and a finished recording folder as its replay archive.
 *
 * <p>Chunk files are copied byte for byte, so their payload manifests stay valid; only the chunk
 * cache shards the copied chunks refer to are taken along, under their own ids, together with the
 * side files (registry and entity-data snapshots, Distant Horizons caches).
 */
public final class ReplayExporter {
    private static final String METADATA = "metadata.json";
    private static final String SHARD_DIR = "level_chunk_caches";
    private static final String LEGACY_CACHE = "level_chunk_cache";

    private ReplayExporter() {
    }

    /** A marker to add to the export, at a tick of the source replay. */
    public record RangeMarker(int tick, ReplayMarker marker) {
    }

    public record ExportResult(boolean success, String message) {
        static ExportResult ok(String message) {
            return new ExportResult(true, message);
        }

        static ExportResult failed(String message) {
            return new ExportResult(false, message);
        }
    }

    /**
     * Exports [requestedStart, requestedEnd) of the source, widened to whole chunks starting at a
     * snapshot (see RangeExportPlanner), to outputFile. The range markers are rebased into the
     * export; a null or blank name keeps the source's name. Failures are reported, not thrown.
     */
    public static ExportResult exportRange(
            Path sealedFolderOrArchive,
            Path outputFile,
            @Nullable String exportName,
            int requestedStart,
            int requestedEnd,
            List<RangeMarker> markers
    ) {
        try {
            if (Files.isDirectory(sealedFolderOrArchive)) {
                return exportRangeFromRoot(sealedFolderOrArchive, outputFile, exportName, requestedStart, requestedEnd, markers);
            }
            try (FileSystem archive = FileSystems.newFileSystem(sealedFolderOrArchive)) {
                return exportRangeFromRoot(archive.getPath("/"), outputFile, exportName, requestedStart, requestedEnd, markers);
            }
        } catch (IOException | RuntimeException e) {
            FlashReplay.LOGGER.error("Replay range export to {} failed", outputFile, e);
            return ExportResult.failed("Replay export failed: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()));
        }
    }

    private static ExportResult exportRangeFromRoot(
            Path root,
            Path outputFile,
            @Nullable String exportName,
            int requestedStart,
            int requestedEnd,
            List<RangeMarker> markers
    ) throws IOException {
        ReplayMetadata source = ReplayMetadata.read(root.resolve(METADATA));
        RangeExportPlanner.RangeExportPlan plan = RangeExportPlanner.plan(source, requestedStart, requestedEnd);
        ReplayMetadata output = plan.outputMetadata();
        if (exportName != null && !exportName.isBlank()) {
            output.name = exportName;
        }
        int duration = plan.actualEndTick() - plan.actualStartTick();
        for (RangeMarker marker : markers) {
            int tick = Math.min(Math.max(marker.tick() - plan.actualStartTick(), 0), duration);
            while (output.replayMarkers.containsKey(tick)) {
                tick++;
            }
            output.replayMarkers.put(tick, RangeExportPlanner.copyMarkerForRange(marker.marker(), plan.actualStartTick(), plan.actualEndTick()));
        }

        List<String[]> chunkCopies = new ArrayList<>();
        for (RangeExportPlanner.ChunkCopy copy : plan.chunks()) {
            chunkCopies.add(new String[] {copy.sourceChunkName(), copy.outputChunkName()});
        }
        writeArchive(root, output, chunkCopies, outputFile);
        return ExportResult.ok("Saved " + duration + " ticks to " + outputFile.getFileName());
    }

    /**
     * Packs a sealed recording folder into replaysFolder as "<name>.zip" (a free name is picked)
     * and deletes the folder afterwards. A folder left with only "metadata.json.old" (an
     * unfinished recording being recovered) is packed from that copy.
     */
    public static Path archiveRecording(Path recordFolder, Path replaysFolder, String name) throws IOException {
        Path metadataFile = recordFolder.resolve(METADATA);
        ReplayMetadata metadata = ReplayMetadata.read(Files.exists(metadataFile) ? metadataFile : recordFolder.resolve(METADATA + ".old"));
        List<String[]> chunkCopies = new ArrayList<>();
        for (String chunkName : metadata.chunks.keySet()) {
            chunkCopies.add(new String[] {chunkName, chunkName});
        }
        Files.createDirectories(replaysFolder);
        Path output = ReplayArchiveAssemblyJob.nextAvailableOutput(replaysFolder, name);
        writeArchive(recordFolder, metadata, chunkCopies, output);
        DurableFiles.deleteRecursively(recordFolder);
        return output;
    }

    /**
     * Writes the archive to a part file and moves it into place. chunkCopies pairs each source
     * chunk name with its name in the archive.
     */
    private static void writeArchive(Path root, ReplayMetadata metadata, List<String[]> chunkCopies, Path outputFile) throws IOException {
        IntSet shards = new IntOpenHashSet();
        for (String[] copy : chunkCopies) {
            ReferencedShardCollector.addReferencedShards(root.resolve(copy[0]), copy[0], Recorder.CHUNK_CACHE_SIZE, shards);
        }
        Path parent = outputFile.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path partFile = DurableFiles.partPath(outputFile);
        try {
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(partFile));
                 ZipOutputStream zipOut = new ZipOutputStream(out)) {
                zipOut.setLevel(1);
                zipOut.putNextEntry(new ZipEntry(METADATA));
                zipOut.write(FlashReplayGson.COMPRESSED.toJson(metadata.toJson()).getBytes(StandardCharsets.UTF_8));
                zipOut.closeEntry();
                for (String[] copy : chunkCopies) {
                    copyEntry(zipOut, root.resolve(copy[0]), copy[1]);
                }
                Path legacyCache = root.resolve(LEGACY_CACHE);
                if (shards.contains(0) && Files.exists(legacyCache)) {
                    copyEntry(zipOut, legacyCache, LEGACY_CACHE);
                }
                int[] sortedShards = shards.toIntArray();
                Arrays.sort(sortedShards);
                for (int shard : sortedShards) {
                    Path shardFile = root.resolve(SHARD_DIR).resolve(Integer.toString(shard));
                    if (Files.exists(shardFile)) {
                        copyIntactFrames(zipOut, shardFile, SHARD_DIR + "/" + shard);
                    }
                }
                copySideFiles(zipOut, root);
            }
            DurableFiles.fsyncFile(partFile);
            DurableFiles.moveReplacing(partFile, outputFile);
            DurableFiles.fsyncParent(outputFile);
        } finally {
            Files.deleteIfExists(partFile);
        }
    }

    /**
     * Everything that is not metadata, a chunk file or a cache shard: the registry and
     * entity-data snapshots and the Distant Horizons folders.
     */
    private static void copySideFiles(ZipOutputStream zipOut, Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted(Comparator.comparing(Path::toString)).toList();
        }
        for (Path file : files) {
            String relative = root.relativize(file).toString().replace('\\', '/');
            if (relative.startsWith("/")) {
                relative = relative.substring(1);
            }
            if (relative.startsWith(METADATA) || relative.equals(LEGACY_CACHE) || relative.startsWith(SHARD_DIR + "/")
                    || relative.endsWith(ReplayChunkNames.PUBLIC_EXTENSION) || relative.endsWith(".new")) {
                continue;
            }
            copyEntry(zipOut, file, relative);
        }
    }

    /**
     * A shard of a recording in progress may be growing while it is copied, so only its complete
     * [int length][body] frames are taken.
     */
    private static void copyIntactFrames(ZipOutputStream zipOut, Path shardFile, String entryName) throws IOException {
        zipOut.putNextEntry(new ZipEntry(entryName));
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(Files.newInputStream(shardFile)))) {
            DataOutputStream output = new DataOutputStream(zipOut);
            while (true) {
                byte[] sizeBytes = input.readNBytes(Integer.BYTES);
                if (sizeBytes.length < Integer.BYTES) {
                    break;
                }
                int size = ((sizeBytes[0] & 0xFF) << 24) | ((sizeBytes[1] & 0xFF) << 16)
                        | ((sizeBytes[2] & 0xFF) << 8) | (sizeBytes[3] & 0xFF);
                if (size < 0 || size > ReplayLevelChunkPacketEncoding.MAX_PACKET_BYTES) {
                    break;
                }
                byte[] body = input.readNBytes(size);
                if (body.length < size) {
                    break;
                }
                output.writeInt(size);
                output.write(body);
            }
            output.flush();
        }
        zipOut.closeEntry();
    }

    private static void copyEntry(ZipOutputStream zipOut, Path file, String entryName) throws IOException {
        zipOut.putNextEntry(new ZipEntry(entryName));
        Files.copy(file, zipOut);
        zipOut.closeEntry();
    }
}
