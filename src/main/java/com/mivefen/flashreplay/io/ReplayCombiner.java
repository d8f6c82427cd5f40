package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.record.ReplayChunkMetadata;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Pieces shared by the archive assembly: copying chunk metadata, reading a chunk's header, and
 * writing the combined cache shards into the output archive.
 */
final class ReplayCombiner {
    /** The path of the cached-chunk action, compared without its namespace like the health check. */
    private static final String LEVEL_CHUNK_CACHED_PATH = "action/level_chunk_cached";

    private ReplayCombiner() {
    }

    /**
     * levelChunkCachedActionId is the header index of the cached-chunk action, or -1 when the
     * chunk has none; a legacy header has to be rewritten in the current layout.
     */
    record ReplayChunkHeader(int levelChunkCachedActionId, boolean requiresHeaderRewrite) {
    }

    static ReplayChunkMetadata copyChunkMeta(ReplayChunkMetadata source) {
        ReplayChunkMetadata copy = ReplayChunkMetadata.fromJson(source.toJson());
        if (copy == null) {
            throw new IllegalArgumentException("Chunk metadata cannot be copied");
        }
        return copy;
    }

    static ReplayChunkHeader readReplayChunkHeader(String chunkName, Path chunkFile) throws IOException {
        ReplayReader.Header header;
        try (InputStream input = new BufferedInputStream(Files.newInputStream(chunkFile))) {
            header = ReplayReader.readHeader(input);
        } catch (IOException e) {
            throw new IOException("Cannot read replay chunk header of " + chunkName + ": " + e.getMessage(), e);
        }
        List<String> names = header.actionNames();
        int cachedId = -1;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            String path = name.substring(name.indexOf(':') + 1);
            if (LEVEL_CHUNK_CACHED_PATH.equals(path)) {
                cachedId = i;
                break;
            }
        }
        return new ReplayChunkHeader(cachedId, !header.isCurrent());
    }

    /** Adds every shard file of the folder as level_chunk_caches/<shard>, in shard order. */
    static void writeLevelChunkCaches(ZipOutputStream zipOut, Path shardFolder) throws IOException {
        if (!Files.isDirectory(shardFolder)) {
            return;
        }
        List<Path> shards;
        try (Stream<Path> entries = Files.list(shardFolder)) {
            shards = entries
                    .filter(path -> path.getFileName().toString().matches("0|[1-9][0-9]{0,8}"))
                    .sorted((left, right) -> Integer.compare(
                            Integer.parseInt(left.getFileName().toString()),
                            Integer.parseInt(right.getFileName().toString())))
                    .toList();
        }
        for (Path shard : shards) {
            zipOut.putNextEntry(new ZipEntry("level_chunk_caches/" + shard.getFileName()));
            Files.copy(shard, zipOut);
            zipOut.closeEntry();
        }
    }
}
