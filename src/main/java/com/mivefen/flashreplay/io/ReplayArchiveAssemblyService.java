package com.mivefen.flashreplay.io;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.io.assembly.ReplayAssemblyAlignment;
import com.mivefen.flashreplay.io.assembly.ReplayAssemblySource;
import com.mivefen.flashreplay.io.assembly.ReplayChunkAssemblyPlanner;
import com.mivefen.flashreplay.io.assembly.ReplayMarkerMerger;
import com.mivefen.flashreplay.io.assembly.ReplayTimelineAligner;
import com.mivefen.flashreplay.record.ReplayChunkMetadata;
import com.mivefen.flashreplay.record.ReplayChunkNames;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.storage.DurableFiles;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;

final class ReplayArchiveAssemblyService {

    record Result(ReplayChunkAssemblyPlanner.Plan chunkPlan, ReplayAssemblyAlignment.Result alignment) {}

    private static final int MANIFEST_FORMAT_VERSION = 1;
    private static final String ASSEMBLY_MANIFEST_ENTRY = "assembly_manifest.json";
    private static final double ENTITY_HIGH_DISTANCE = 2.0;
    private static final double ENTITY_LOW_DISTANCE = 8.0;
    private static final int MIN_OVERLAP_TICKS = 0;
    private static final List<String> SIDE_FILES = List.of(
        "registry_snapshot.bin", "neoforge_registries.bin", "entity_data_layouts.bin");

    @FunctionalInterface
    interface CacheChunkKeyReader {
        ReplayChunkAssemblyPlanner.ChunkKey read(String dimension, byte[] body) throws IOException;
    }

    private record OpenSource(ReplayAssemblySource source, FileSystem fileSystem, ReplayMetadata metadata)
            implements AutoCloseable {
        @Override
        public void close() throws IOException {
            fileSystem.close();
        }
    }

    private record AssemblyChunk(String name, Path path, Int2IntMap cacheRemap) {}

    private record MarkerSample(ReplayMarker marker, int sourceOffset) {}

    private ReplayArchiveAssemblyService() {}

    static Result assemble(
        String replayName,
        List<ReplayAssemblySource> sources,
        Path output,
        RegistryAccess registryAccess,
        StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec
    ) throws Exception {
        return assemble(replayName, sources, output, decodedPacketChunkKeyReader(registryAccess, gamePacketCodec));
    }

    static Result assemble(
        final String replayName,
        final List<ReplayAssemblySource> sources,
        final Path output,
        final CacheChunkKeyReader chunkKeyReader
    ) throws Exception {
        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("at least one source archive is required");
        }
        final ReplayAssemblyPreflight.Result preflight = ReplayAssemblyPreflight.check(sources);
        if (!preflight.canAssemble()) {
            throw new IllegalArgumentException("Replay assembly preflight failed: " + String.join("; ", preflight.problems()));
        }

        Path parent = output.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        Path tempOutput = output.resolveSibling(output.getFileName() + ".assembly.tmp");
        Path tempCacheDir = output.resolveSibling(output.getFileName() + ".assembly.level_chunk_caches.tmp");
        Path tempChunkDir = output.resolveSibling(output.getFileName() + ".assembly.chunks.tmp");
        Files.deleteIfExists(tempOutput);
        deleteRecursively(tempCacheDir);
        deleteRecursively(tempChunkDir);

        List<OpenSource> opened = new ArrayList<>();
        try {
            for (ReplayAssemblySource source : sources) {
                FileSystem fileSystem = FileSystems.newFileSystem(source.archive());
                ReplayMetadata metadata;
                try {
                    metadata = ReplayMetadata.read(fileSystem.getPath("/metadata.json"));
                } catch (IOException | RuntimeException e) {
                    fileSystem.close();
                    throw e;
                }
                opened.add(new OpenSource(
                    source,
                    fileSystem,
                    metadata
                ));
            }

            ReplayAssemblyAlignment.Result alignment = computeAlignment(opened);
            Map<String, Integer> tickOffsets = effectiveTickOffsets(alignment);

            ReplayMetadata outputMetadata = metadataTemplate(replayName, opened.get(0).metadata());
            List<ReplayChunkCacheAssemblyWriter.SourcePacket> cachePackets = collectCachePackets(opened, chunkKeyReader);
            ReplayChunkCacheAssemblyWriter.Result cacheResult = ReplayChunkCacheAssemblyWriter.write(cachePackets, tempCacheDir);
            Map<String, Int2IntMap> remapsBySource = remapsBySource(cacheResult.plan());
            List<AssemblyChunk> chunks = collectChunks(opened, remapsBySource, outputMetadata, tickOffsets);
            mergeMarkers(opened, outputMetadata, tickOffsets);

            try (
                BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(tempOutput));
                ZipOutputStream zipOut = new ZipOutputStream(out)
            ) {
                zipOut.setLevel(1);
                writeMetadata(zipOut, outputMetadata);
                writeManifest(zipOut, buildManifest(replayName, opened, outputMetadata, cacheResult.plan(), tickOffsets, alignment));
                ReplayCombiner.writeLevelChunkCaches(zipOut, tempCacheDir);
                writeChunks(zipOut, chunks, tempChunkDir);
                writeSideFiles(zipOut, opened.get(0).fileSystem());
            }

            DurableFiles.fsyncFile(tempOutput);
            DurableFiles.moveReplacing(tempOutput, output);
            DurableFiles.fsyncParent(output);
            return new Result(cacheResult.plan(), alignment);
        } finally {
            for (int i = opened.size() - 1; i >= 0; i--) {
                opened.get(i).close();
            }
            Files.deleteIfExists(tempOutput);
            deleteRecursively(tempCacheDir);
            deleteRecursively(tempChunkDir);
        }
    }

    private static ReplayAssemblyAlignment.Result computeAlignment(List<OpenSource> sources) {
        List<ReplayAssemblyAlignment.SourceInput> inputs = new ArrayList<>();
        for (OpenSource s : sources) {
            inputs.add(new ReplayAssemblyAlignment.SourceInput(
                s.source().sourceId(), s.metadata(), s.source().tickOffset()));
        }
        return ReplayAssemblyAlignment.align(inputs, ENTITY_HIGH_DISTANCE, ENTITY_LOW_DISTANCE, MIN_OVERLAP_TICKS);
    }

    private static Map<String, Integer> effectiveTickOffsets(ReplayAssemblyAlignment.Result alignment) {
        Map<String, Integer> offsets = new LinkedHashMap<>();
        for (ReplayAssemblyAlignment.SourceOffset o : alignment.offsets()) {
            offsets.put(o.sourceId(), o.tickOffset());
        }
        return offsets;
    }

    private static int tickOffset(Map<String, Integer> tickOffsets, ReplayAssemblySource source) {
        Integer computed = tickOffsets.get(source.sourceId());
        return computed != null ? computed : source.tickOffset();
    }

    private static ReplayMetadata metadataTemplate(String replayName, ReplayMetadata first) {
        ReplayMetadata metadata = new ReplayMetadata();
        metadata.replayIdentifier = UUID.randomUUID();
        metadata.name = replayName;
        metadata.formatVersion = first.formatVersion;
        metadata.minReaderFormatVersion = first.minReaderFormatVersion;
        metadata.versionString = first.versionString;
        metadata.worldName = first.worldName;
        metadata.dataVersion = first.dataVersion;
        metadata.protocolVersion = first.protocolVersion;
        metadata.bobbyWorldName = first.bobbyWorldName;
        metadata.writer = first.writer == null ? null : first.writer.deepCopy();
        metadata.environment = first.environment == null ? null : first.environment.deepCopy();
        metadata.namespacesForRegistries = first.namespacesForRegistries;
        return metadata;
    }

    private static CacheChunkKeyReader decodedPacketChunkKeyReader(
        final RegistryAccess registryAccess,
        final StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> gamePacketCodec
    ) {
        return (dimension, body) -> {
            RegistryFriendlyByteBuf buf =
                ReplayByteBufs.create(Unpooled.wrappedBuffer(body), registryAccess);
            try {
                Packet<?> packet = gamePacketCodec.decode(buf);
                if (!(packet instanceof ClientboundLevelChunkWithLightPacket chunkPacket)) {
                    throw new IllegalStateException(
                        "Level chunk cache contains wrong packet: " + packet
                    );
                }
                return ReplayChunkPacketKeyResolver.resolve(dimension, chunkPacket);
            } finally {
                buf.release();
            }
        };
    }

    private static List<ReplayChunkCacheAssemblyWriter.SourcePacket> collectCachePackets(
        List<OpenSource> sources,
        CacheChunkKeyReader chunkKeyReader
    ) throws IOException {
        List<ReplayChunkCacheAssemblyWriter.SourcePacket> packets = new ArrayList<>();
        for (OpenSource source : sources) {
            for (var shard : ReplayLevelChunkCacheReader.findCacheShards(source.fileSystem())) {
                int cacheId = shard.chunkCacheIndex();
                for (byte[] body : readCacheBodies(shard.path())) {
                    ReplayChunkAssemblyPlanner.ChunkKey chunk = chunkKeyReader.read(
                        source.source().dimension(),
                        body
                    );
                    packets.add(new ReplayChunkCacheAssemblyWriter.SourcePacket(
                        source.source().sourceId(),
                        cacheId,
                        chunk,
                        body
                    ));
                    cacheId++;
                }
            }
        }
        return packets;
    }

    // A shard is a sequence of packet bodies, each prefixed with its big-endian int length.
    private static List<byte[]> readCacheBodies(Path shard) throws IOException {
        List<byte[]> bodies = new ArrayList<>();
        try (InputStream in = Files.newInputStream(shard)) {
            while (true) {
                byte[] sizeBytes = in.readNBytes(4);
                if (sizeBytes.length == 0) {
                    return bodies;
                }
                if (sizeBytes.length < Integer.BYTES) {
                    throw new IOException("truncated cache size in " + shard);
                }
                int size = ((sizeBytes[0] & 0xff) << 24)
                    | ((sizeBytes[1] & 0xff) << 16)
                    | ((sizeBytes[2] & 0xff) << 8)
                    | (sizeBytes[3] & 0xff);
                ReplayLevelChunkCacheReader.validatePacketSize(shard, size);
                byte[] body = in.readNBytes(size);
                if (body.length < size) {
                    throw new IOException("truncated cache body in " + shard);
                }
                bodies.add(body);
            }
        }
    }

    private static Map<String, Int2IntMap> remapsBySource(ReplayChunkAssemblyPlanner.Plan plan) {
        Map<String, Int2IntMap> remaps = new LinkedHashMap<>();
        for (Map.Entry<ReplayChunkAssemblyPlanner.SourceCacheRef, Integer> entry : plan.remap().entrySet()) {
            remaps.computeIfAbsent(entry.getKey().sourceId(), ignored -> new Int2IntOpenHashMap())
                .put(entry.getKey().cacheId(), entry.getValue().intValue());
        }
        return remaps;
    }

    private static List<AssemblyChunk> collectChunks(
        List<OpenSource> sources,
        Map<String, Int2IntMap> remapsBySource,
        ReplayMetadata outputMetadata,
        Map<String, Integer> tickOffsets
    ) {
        List<AssemblyChunk> chunks = new ArrayList<>();
        int totalTicks = 0;
        for (OpenSource source : sources) {
            int sourceOffset = tickOffset(tickOffsets, source.source());
            int cumulativeStart = 0;
            for (Map.Entry<String, ReplayChunkMetadata> entry : source.metadata().chunks.entrySet()) {
                String name = ReplayChunkNames.chunkName(chunks.size());
                ReplayChunkMetadata meta = ReplayCombiner.copyChunkMeta(entry.getValue());
                int sourceStart = meta.startTick >= 0 ? meta.startTick : cumulativeStart;
                meta.startTick = Math.addExact(sourceOffset, sourceStart);
                cumulativeStart = Math.addExact(sourceStart, meta.duration);
                totalTicks = Math.max(totalTicks, Math.addExact(meta.startTick, meta.duration));
                outputMetadata.chunks.put(name, meta);
                chunks.add(new AssemblyChunk(
                    name,
                    source.fileSystem().getPath("/" + entry.getKey()),
                    remapsBySource.getOrDefault(source.source().sourceId(), new Int2IntOpenHashMap())
                ));
            }
        }
        outputMetadata.totalTicks = totalTicks;
        outputMetadata.clearPayloadTrustManifest();
        return chunks;
    }

    private static void mergeMarkers(
        List<OpenSource> sources,
        ReplayMetadata outputMetadata,
        Map<String, Integer> tickOffsets
    ) {
        List<ReplayMarkerMerger.SourceMarker> sourceMarkers = new ArrayList<>();
        Map<String, MarkerSample> samplesByKey = new LinkedHashMap<>();
        for (OpenSource source : sources) {
            int offset = tickOffset(tickOffsets, source.source());
            for (Map.Entry<Integer, ReplayMarker> entry : source.metadata().replayMarkers.entrySet()) {
                int tick = Math.addExact(offset, entry.getKey());
                String label = markerLabel(entry.getValue());
                sourceMarkers.add(new ReplayMarkerMerger.SourceMarker(source.source().sourceId(), tick, label));
                samplesByKey.putIfAbsent(markerKey(tick, label), new MarkerSample(entry.getValue(), offset));
            }
        }

        for (ReplayMarkerMerger.MergedMarker merged : ReplayMarkerMerger.merge(sourceMarkers)) {
            MarkerSample sample = samplesByKey.get(markerKey(merged.tick(), merged.label()));
            ReplayMarker marker = markerWithProvenance(sample.marker(), sample.sourceOffset(), merged);
            putMarker(outputMetadata, merged.tick(), marker);
        }
    }

    private static String markerLabel(ReplayMarker marker) {
        return marker.description() == null ? "" : marker.description();
    }

    private static String markerKey(int tick, String label) {
        return tick + "\u0000" + label;
    }

    private static ReplayMarker markerWithProvenance(
        ReplayMarker sample,
        int sourceOffset,
        ReplayMarkerMerger.MergedMarker merged
    ) {
        JsonObject payload = sample.payload();
        if (payload == null) {
            payload = new JsonObject();
        }
        JsonArray sourceIds = new JsonArray();
        for (String source : merged.sources()) {
            sourceIds.add(source);
        }
        payload.add("sourceIds", sourceIds);
        return new ReplayMarker(
            sample.colour(),
            sample.position(),
            sample.description(),
            UUID.randomUUID(),
            sample.type(),
            ReplayMarker.MarkerSource.IMPORT,
            sample.actors(),
            sample.tags(),
            sample.severity(),
            sample.confidence(),
            sample.triggerRuleId(),
            sample.range() == null ? null : offsetRange(sample.range(), sourceOffset),
            sample.wallClockEpochMs(),
            merged.tick(),
            payload,
            sample.preRollTicks(),
            sample.postRollTicks()
        );
    }

    private static ReplayMarker.MarkerRange offsetRange(ReplayMarker.MarkerRange range, int tickOffset) {
        return new ReplayMarker.MarkerRange(
            Math.addExact(range.startTick(), tickOffset),
            Math.addExact(range.endTick(), tickOffset)
        );
    }

    // On a tick collision the marker moves to the next free tick.
    private static void putMarker(ReplayMetadata metadata, int preferredTick, ReplayMarker marker) {
        int tick = preferredTick;
        while (metadata.replayMarkers.containsKey(tick)) {
            tick = Math.addExact(tick, 1);
        }
        metadata.replayMarkers.put(tick, marker);
    }

    private static JsonObject buildManifest(
        String replayName,
        List<OpenSource> sources,
        ReplayMetadata outputMetadata,
        ReplayChunkAssemblyPlanner.Plan plan,
        Map<String, Integer> tickOffsets,
        ReplayAssemblyAlignment.Result alignment
    ) {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("formatVersion", MANIFEST_FORMAT_VERSION);
        manifest.addProperty("replayName", replayName);
        manifest.addProperty("totalTicks", outputMetadata.totalTicks);
        JsonArray sourceTracks = new JsonArray();
        for (OpenSource source : sources) {
            sourceTracks.add(sourceTrack(source, tickOffsets, alignment));
        }
        manifest.add("sourceTracks", sourceTracks);
        manifest.add("cacheReport", cacheReport(plan));
        manifest.add("entityIdentities", entityIdentityReport(alignment));
        manifest.add("alignmentReport", alignmentReport(alignment));
        return manifest;
    }

    private static JsonObject sourceTrack(
        OpenSource source,
        Map<String, Integer> tickOffsets,
        ReplayAssemblyAlignment.Result alignment
    ) {
        JsonObject track = new JsonObject();
        int sourceOffset = tickOffset(tickOffsets, source.source());
        int sourceStart = sourceStartTick(source.metadata());
        int startTick = Math.addExact(sourceOffset, sourceStart);
        track.addProperty("sourceId", source.source().sourceId());
        track.addProperty("archiveName", source.source().archive().getFileName().toString());
        track.addProperty("offsetTicks", sourceOffset);
        track.addProperty("requestedOffsetTicks", source.source().tickOffset());
        track.addProperty("alignmentConfidence", offsetConfidence(alignment, source.source().sourceId()).name());
        track.addProperty("startTick", startTick);
        track.addProperty("endTick", Math.addExact(startTick, source.metadata().totalTicks));
        track.addProperty("totalTicks", source.metadata().totalTicks);

        JsonArray chunks = new JsonArray();
        int cumulativeStart = 0;
        for (Map.Entry<String, ReplayChunkMetadata> entry : source.metadata().chunks.entrySet()) {
            ReplayChunkMetadata meta = entry.getValue();
            int sourceChunkStart = meta.startTick >= 0 ? meta.startTick : cumulativeStart;
            JsonObject chunk = new JsonObject();
            chunk.addProperty("name", entry.getKey());
            chunk.addProperty("startTick", Math.addExact(sourceOffset, sourceChunkStart));
            chunk.addProperty("duration", meta.duration);
            chunks.add(chunk);
            cumulativeStart = Math.addExact(sourceChunkStart, meta.duration);
        }
        track.add("chunks", chunks);
        return track;
    }

    private static ReplayTimelineAligner.Confidence offsetConfidence(
        ReplayAssemblyAlignment.Result alignment, String sourceId
    ) {
        for (ReplayAssemblyAlignment.SourceOffset o : alignment.offsets()) {
            if (o.sourceId().equals(sourceId)) {
                return o.confidence();
            }
        }
        return ReplayTimelineAligner.Confidence.LOW;
    }

    private static JsonObject alignmentReport(ReplayAssemblyAlignment.Result alignment) {
        JsonObject report = new JsonObject();
        report.addProperty("overlapTicks", alignment.overlap().overlapMs() / ReplayAssemblyAlignment.TICK_MS);
        report.addProperty("sufficientOverlap", alignment.overlap().sufficientOverlap());
        return report;
    }

    private static JsonArray entityIdentityReport(ReplayAssemblyAlignment.Result alignment) {
        JsonArray identities = new JsonArray();
        for (ReplayAssemblyAlignment.EntityIdentity id : alignment.identities()) {
            JsonObject json = new JsonObject();
            if (id.entityUuid() != null) {
                json.addProperty("entityUuid", id.entityUuid().toString());
            }
            if (id.entityType() != null) {
                json.addProperty("entityType", id.entityType());
            }
            json.addProperty("confidence", id.confidence().name());
            json.addProperty("deduplicated", id.sources().size() > 1);
            JsonArray sources = new JsonArray();
            for (String s : id.sources()) {
                sources.add(s);
            }
            json.add("sources", sources);
            identities.add(json);
        }
        return identities;
    }

    private static int sourceStartTick(ReplayMetadata metadata) {
        int start = 0;
        boolean sawChunk = false;
        for (ReplayChunkMetadata chunk : metadata.chunks.values()) {
            if (chunk.startTick >= 0) {
                start = sawChunk ? Math.min(start, chunk.startTick) : chunk.startTick;
                sawChunk = true;
            }
        }
        return start;
    }

    private static JsonObject cacheReport(ReplayChunkAssemblyPlanner.Plan plan) {
        JsonObject report = new JsonObject();
        JsonArray outputs = new JsonArray();
        for (ReplayChunkAssemblyPlanner.OutputChunk output : plan.outputs()) {
            JsonObject json = new JsonObject();
            json.addProperty("assembledCacheId", output.assembledCacheId());
            json.addProperty("contentHash", output.contentHash());
            json.add("chunk", chunkJson(output.chunk()));
            JsonArray sources = new JsonArray();
            for (ReplayChunkAssemblyPlanner.SourceCacheRef source : output.sources()) {
                JsonObject sourceJson = new JsonObject();
                sourceJson.addProperty("sourceId", source.sourceId());
                sourceJson.addProperty("cacheId", source.cacheId());
                sources.add(sourceJson);
            }
            json.add("sources", sources);
            outputs.add(json);
        }
        report.add("outputs", outputs);

        JsonArray conflicts = new JsonArray();
        for (ReplayChunkAssemblyPlanner.Conflict conflict : plan.conflicts()) {
            JsonObject json = new JsonObject();
            json.add("chunk", chunkJson(conflict.chunk()));
            JsonArray ids = new JsonArray();
            for (Integer id : conflict.assembledCacheIds()) {
                ids.add(id);
            }
            json.add("assembledCacheIds", ids);
            conflicts.add(json);
        }
        report.add("conflicts", conflicts);
        return report;
    }

    private static JsonObject chunkJson(ReplayChunkAssemblyPlanner.ChunkKey chunk) {
        JsonObject json = new JsonObject();
        json.addProperty("dimension", chunk.dimension());
        json.addProperty("x", chunk.chunkX());
        json.addProperty("z", chunk.chunkZ());
        return json;
    }

    private static void writeManifest(ZipOutputStream zipOut, JsonObject manifest) throws IOException {
        zipOut.putNextEntry(new ZipEntry(ASSEMBLY_MANIFEST_ENTRY));
        zipOut.write(FlashReplayGson.COMPRESSED.toJson(manifest).getBytes(StandardCharsets.UTF_8));
        zipOut.closeEntry();
    }

    private static void writeMetadata(ZipOutputStream zipOut, ReplayMetadata metadata) throws IOException {
        zipOut.putNextEntry(new ZipEntry("metadata.json"));
        zipOut.write(FlashReplayGson.COMPRESSED.toJson(metadata.toJson()).getBytes(StandardCharsets.UTF_8));
        zipOut.closeEntry();
    }

    /** The registry-id and entity-data snapshots the first member was recorded with. */
    private static void writeSideFiles(ZipOutputStream zipOut, FileSystem first) throws IOException {
        for (String name : SIDE_FILES) {
            Path file = first.getPath("/" + name);
            if (Files.exists(file)) {
                zipOut.putNextEntry(new ZipEntry(name));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
            }
        }
    }

    private static void writeChunks(ZipOutputStream zipOut, List<AssemblyChunk> chunks, Path tempChunkDir) throws IOException {
        Files.createDirectories(tempChunkDir);
        for (AssemblyChunk chunk : chunks) {
            ReplayCombiner.ReplayChunkHeader header = ReplayCombiner.readReplayChunkHeader(chunk.name(), chunk.path());
            Path source = chunk.path();
            if (header.levelChunkCachedActionId() != -1 || header.requiresHeaderRewrite()) {
                source = tempChunkDir.resolve(chunk.name() + ".tmp");
                ReplayChunkRemapper.remapToFile(
                    chunk.name(),
                    chunk.path(),
                    source,
                    header.levelChunkCachedActionId(),
                    chunk.cacheRemap()
                );
            }
            zipOut.putNextEntry(new ZipEntry(chunk.name()));
            Files.copy(source, zipOut);
            zipOut.closeEntry();
        }
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            for (Path p : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }
}
