package com.mivefen.flashreplay.io;

import com.mivefen.flashreplay.io.assembly.ReplayChunkAssemblyPlanner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Writes the chunk-cache shards of an assembled archive: identical packet bodies (by SHA-256)
 * from all members are stored once, under the dense ids ReplayChunkAssemblyPlanner assigns, and
 * shard N holds ids N * 10000 up to N * 10000 + 9999, so an id still reads as shard * 10000 +
 * frame.
 */
final class ReplayChunkCacheAssemblyWriter {
    private static final int SHARD_FRAMES = 10000;

    private ReplayChunkCacheAssemblyWriter() {
    }

    /** One cached chunk packet of a member, under that member's cache id. */
    record SourcePacket(String sourceId, int cacheId, ReplayChunkAssemblyPlanner.ChunkKey chunk, byte[] body) {
    }

    record Result(ReplayChunkAssemblyPlanner.Plan plan) {
    }

    /** Writes shard files named by their number into outputFolder (created if needed). */
    static Result write(List<SourcePacket> packets, Path outputFolder) throws IOException {
        MessageDigest digest = sha256();
        List<ReplayChunkAssemblyPlanner.SourceChunk> chunks = new ArrayList<>(packets.size());
        Map<String, byte[]> bodiesByHash = new HashMap<>();
        for (SourcePacket packet : packets) {
            String hash = HexFormat.of().formatHex(digest.digest(packet.body()));
            bodiesByHash.putIfAbsent(hash, packet.body());
            chunks.add(new ReplayChunkAssemblyPlanner.SourceChunk(packet.sourceId(), packet.cacheId(), packet.chunk(), hash));
        }
        ReplayChunkAssemblyPlanner.Plan plan = ReplayChunkAssemblyPlanner.plan(chunks);

        Files.createDirectories(outputFolder);
        DataOutputStream shard = null;
        int openShard = -1;
        try {
            // Outputs are listed by ascending assembled id, so shards fill one after another.
            for (ReplayChunkAssemblyPlanner.OutputChunk output : plan.outputs()) {
                int shardId = output.assembledCacheId() / SHARD_FRAMES;
                if (shardId != openShard) {
                    if (shard != null) {
                        shard.close();
                    }
                    shard = new DataOutputStream(new BufferedOutputStream(
                            Files.newOutputStream(outputFolder.resolve(Integer.toString(shardId)))));
                    openShard = shardId;
                }
                byte[] body = bodiesByHash.get(output.contentHash());
                ReplayLevelChunkCacheReader.validatePacketSize(outputFolder.resolve(Integer.toString(shardId)), body.length);
                shard.writeInt(body.length);
                shard.write(body);
            }
        } finally {
            if (shard != null) {
                shard.close();
            }
        }
        return new Result(plan);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
