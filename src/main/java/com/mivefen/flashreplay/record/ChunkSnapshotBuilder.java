/*
 * Turns the loaded client chunks into chunk-with-light packets for a replay snapshot. Chunks are
 * gathered from the cache array, plus BobbyUtil chunks when FlashReplay.isBobbyLoaded and
 * recordBobbyIntoReplay are set, and sorted nearest-first around the player's chunk. Each is then
 * built one at a time through SnapshotChunkPacketSafety.buildChunkPacket. Each built packet is
 * weighed against any packet ChunkPacketCache holds for the same position, using a validator that
 * judges replay-cache representability. Chunks that neither candidate passes are dropped, and each
 * kind of warning (fallback, drop) is logged once per class lifetime.
 */
package com.mivefen.flashreplay.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.BobbyUtil;
import com.mivefen.flashreplay.io.ReplayLevelChunkPacketEncoding;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public final class ChunkSnapshotBuilder {
    /**
     * Default validator: reports every packet as representable without checking it. With it,
     * chooseSnapshotChunkPacket takes the cached packet whenever one exists and never drops a
     * chunk.
     */
    private static final Function<ClientboundLevelChunkWithLightPacket, ReplayLevelChunkPacketEncoding.Result> TRUST_REPRESENTABLE =
            packet -> ReplayLevelChunkPacketEncoding.Result.unverifiedRepresentable();
    /**
     * Each flag lets its warning fire once; compareAndSet lets exactly one caller win even under
     * concurrent use.
     */
    private static final AtomicBoolean CACHED_CHUNK_FALLBACK_WARNED = new AtomicBoolean(false);
    private static final AtomicBoolean CHUNK_DROPPED_WARNED = new AtomicBoolean(false);

    private ChunkSnapshotBuilder() {
    }

    /**
     * Null slots are skipped. seenChunkPositions holds the ChunkPos.toLong value of every chunk
     * already listed and is handed with the list to BobbyUtil.addBobbyChunks.
     */
    public static List<Packet<? super ClientGamePacketListener>> toPackets(
            AtomicReferenceArray<LevelChunk> chunksList,
            ClientChunkCache clientChunkCache,
            ClientLevel level,
            LocalPlayer localPlayer
    ) {
        List<LevelChunk> chunks = new ArrayList<>(chunksList.length());
        LongOpenHashSet seenChunkPositions = new LongOpenHashSet(chunksList.length());
        for (int i = 0; i < chunksList.length(); i++) {
            LevelChunk chunk = chunksList.get(i);
            if (chunk != null) {
                chunks.add(chunk);
                seenChunkPositions.add(chunk.getPos().toLong());
            }
        }

        if (FlashReplay.isBobbyLoaded && FlashReplay.getConfig().recording.recordBobbyIntoReplay) {
            BobbyUtil.addBobbyChunks(clientChunkCache, chunks, seenChunkPositions);
        }

        // >> 4 turns block coordinates into chunk coordinates and floors negatives: block 17 gives
        // chunk 1, and block -1 gives chunk -1 rather than 0 as division would.
        int centerX = localPlayer.getBlockX() >> 4;
        int centerZ = localPlayer.getBlockZ() >> 4;
        return toPackets(chunks, level, centerX, centerZ);
    }

    /**
     * An empty list returns an immutable empty list without touching the level's light engine.
     */
    static List<Packet<? super ClientGamePacketListener>> toPackets(List<LevelChunk> chunks, ClientLevel level, int centerX, int centerZ) {
        if (chunks.isEmpty()) {
            return List.of();
        }

        return toPacketsForServer(chunks, level.getLightEngine(), centerX, centerZ);
    }

    public static List<Packet<? super ClientGamePacketListener>> toPacketsForServer(List<LevelChunk> chunks, LevelLightEngine lightEngine, int centerX, int centerZ) {
        return toPacketsForServer(chunks, lightEngine, centerX, centerZ, TRUST_REPRESENTABLE);
    }

    public static List<Packet<? super ClientGamePacketListener>> toPacketsForServer(
            List<LevelChunk> chunks,
            LevelLightEngine lightEngine,
            int centerX,
            int centerZ,
            Function<ClientboundLevelChunkWithLightPacket, ReplayLevelChunkPacketEncoding.Result> packetValidator
    ) {
        List<Packet<? super ClientGamePacketListener>> gamePackets = new ArrayList<>();
        writeCollectedChunkSnapshot(chunks, lightEngine, centerX, centerZ, gamePackets, packetValidator);
        // List.copyOf yields an unmodifiable list. It rejects null elements, which is fine because
        // appendBuiltChunkPacket never adds null.
        return List.copyOf(gamePackets);
    }

    static void writeCollectedChunkSnapshot(List<LevelChunk> chunks, LevelLightEngine lightEngine, int centerX, int centerZ, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        writeCollectedChunkSnapshot(chunks, lightEngine, centerX, centerZ, gamePackets, TRUST_REPRESENTABLE);
    }

    static void writeCollectedChunkSnapshot(
            List<LevelChunk> chunks,
            LevelLightEngine lightEngine,
            int centerX,
            int centerZ,
            List<Packet<? super ClientGamePacketListener>> gamePackets,
            Function<ClientboundLevelChunkWithLightPacket, ReplayLevelChunkPacketEncoding.Result> packetValidator
    ) {
        // chunkPacketBuildParallelism acts here only as an empty-input guard. Any positive count
        // gives 1, and packets are built in the calling thread in sorted order.
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int buildParallelism = chunkPacketBuildParallelism(availableProcessors, chunks.size());
        if (buildParallelism == 0) {
            return;
        }
        for (LevelChunk chunk : sortedSnapshotChunks(chunks, centerX, centerZ)) {
            ClientboundLevelChunkWithLightPacket packet =
                    SnapshotChunkPacketSafety.buildChunkPacket(chunk, lightEngine, null, null);
            appendBuiltChunkPacket(packet, gamePackets, packetValidator);
        }
    }

    /**
     * Gives 0 for no chunks and 1 otherwise, whatever the processor count: (8, 100) gives 1, (8,
     * 0) gives 0, and (1, 5) gives 1.
     */
    static int chunkPacketBuildParallelism(int availableProcessors, int chunkCount) {
        if (chunkCount <= 0) {
            return 0;
        }
        if (availableProcessors <= 1) {
            return 1;
        }

        // Chunk packets are always built sequentially.
        return 1;
    }

    private static List<LevelChunk> sortedSnapshotChunks(List<LevelChunk> chunks, int centerX, int centerZ) {
        // Sorts a copy so the caller's list keeps its order.
        List<LevelChunk> sortedChunks = new ArrayList<>(chunks);
        sortedChunks.sort((left, right) -> compareSnapshotChunkOrder(left.getPos(), right.getPos(), centerX, centerZ));
        return sortedChunks;
    }

    private static void appendBuiltChunkPacket(
            ClientboundLevelChunkWithLightPacket levelChunkWithLightPacket,
            List<Packet<? super ClientGamePacketListener>> gamePackets,
            Function<ClientboundLevelChunkWithLightPacket, ReplayLevelChunkPacketEncoding.Result> packetValidator
    ) {
        if (levelChunkWithLightPacket == null) {
            return;
        }
        // The lookup uses the built packet's X and Z, so the cached and built candidates always
        // refer to the same chunk.
        ClientboundLevelChunkWithLightPacket cached = ChunkPacketCache.cachedFor(levelChunkWithLightPacket);
        SnapshotChunkPacketChoice choice = chooseSnapshotChunkPacket(levelChunkWithLightPacket, cached, packetValidator);
        // Fires when a cached packet existed but failed validation and the rebuilt one was used.
        // In that branch rejectedRebuilt is null, so the message reports "representable".
        if (cached != null
                && choice.packet() == levelChunkWithLightPacket
                && choice.rejectedCached() != null
                && CACHED_CHUNK_FALLBACK_WARNED.compareAndSet(false, true)) {
            FlashReplay.LOGGER.warn(
                    "Snapshot chunk cache fallback at {},{}: cached wire packet is not replay-cache representable ({}), using rebuilt client-world packet instead ({}).",
                    cached.getX(),
                    cached.getZ(),
                    choice.rejectedCached().describe(),
                    choice.rejectedRebuilt() == null
                            ? "representable"
                            : choice.rejectedRebuilt().describe(),
                    choice.rejectedCached().failure()
            );
        }
        // With built already non-null, a null choice means both candidates failed. Coordinates
        // come from whichever packet exists, and the logged throwable prefers the cached failure.
        if (choice.packet() == null) {
            if (CHUNK_DROPPED_WARNED.compareAndSet(false, true)) {
                ReplayLevelChunkPacketEncoding.Result cachedResult = choice.rejectedCached();
                ReplayLevelChunkPacketEncoding.Result rebuiltResult = choice.rejectedRebuilt();
                FlashReplay.LOGGER.warn(
                        "Snapshot chunk at {},{} is not replay-cache representable from either cached wire packet ({}) or rebuilt client-world packet ({}); skipping this snapshot chunk.",
                        cached == null ? levelChunkWithLightPacket.getX() : cached.getX(),
                        cached == null ? levelChunkWithLightPacket.getZ() : cached.getZ(),
                        cachedResult == null ? "not present" : cachedResult.describe(),
                        rebuiltResult == null ? "not tested" : rebuiltResult.describe(),
                        cachedResult != null && cachedResult.failure() != null
                                ? cachedResult.failure()
                                : rebuiltResult == null ? null : rebuiltResult.failure()
                );
            }
            return;
        }
        gamePackets.add(choice.packet());
    }

    /**
     * Preference order: cached if the validator accepts it, else built if accepted, else nothing.
     * Built is validated only after a cached packet fails; without a cached packet, built is
     * returned unvalidated. Rejected results are returned for logging.
     */
    static SnapshotChunkPacketChoice chooseSnapshotChunkPacket(
            ClientboundLevelChunkWithLightPacket built,
            ClientboundLevelChunkWithLightPacket cached,
            Function<ClientboundLevelChunkWithLightPacket, ReplayLevelChunkPacketEncoding.Result> packetValidator
    ) {
        if (built == null) {
            return new SnapshotChunkPacketChoice(null, null, null);
        }
        if (cached == null) {
            return new SnapshotChunkPacketChoice(built, null, null);
        }
        ReplayLevelChunkPacketEncoding.Result cachedResult = packetValidator.apply(cached);
        if (cachedResult.representable()) {
            return new SnapshotChunkPacketChoice(cached, null, null);
        }
        ReplayLevelChunkPacketEncoding.Result rebuiltResult = packetValidator.apply(built);
        if (rebuiltResult.representable()) {
            return new SnapshotChunkPacketChoice(built, cachedResult, null);
        }
        return new SnapshotChunkPacketChoice(null, cachedResult, rebuiltResult);
    }

    /**
     * packet is the chosen packet or null. Each rejected field holds that candidate's failing
     * validation result, or null when it was not rejected.
     */
    record SnapshotChunkPacketChoice(
            ClientboundLevelChunkWithLightPacket packet,
            ReplayLevelChunkPacketEncoding.Result rejectedCached,
            ReplayLevelChunkPacketEncoding.Result rejectedRebuilt
    ) {
    }

    static int compareSnapshotChunkOrder(ChunkPos left, ChunkPos right, int centerX, int centerZ) {
        return compareSnapshotChunkOrder(left.x, left.z, right.x, right.z, centerX, centerZ);
    }

    /**
     * Example with centre (0,0): (1,0) and (0,-1) both have distance 1, and (2,0) has 4. The tie
     * breaks on X, giving the order (0,-1), (1,0), (2,0).
     */
    static int compareSnapshotChunkOrder(int leftX, int leftZ, int rightX, int rightZ, int centerX, int centerZ) {
        int leftDistance = snapshotDistanceSquared(leftX, leftZ, centerX, centerZ);
        int rightDistance = snapshotDistanceSquared(rightX, rightZ, centerX, centerZ);
        int byDistance = Integer.compare(leftDistance, rightDistance);
        if (byDistance != 0) {
            return byDistance;
        }

        int byX = Integer.compare(leftX, rightX);
        return byX != 0 ? byX : Integer.compare(leftZ, rightZ);
    }

    private static int snapshotDistanceSquared(ChunkPos pos, int centerX, int centerZ) {
        return snapshotDistanceSquared(pos.x, pos.z, centerX, centerZ);
    }

    /**
     * Squared distance orders the same as true distance without a square root.
     */
    private static int snapshotDistanceSquared(int chunkX, int chunkZ, int centerX, int centerZ) {
        int dx = chunkX - centerX;
        int dz = chunkZ - centerZ;
        return dx * dx + dz * dz;
    }

    /**
     * Appends the same packets toPackets would return, using the default validator.
     */
    static void writeChunkSnapshot(AtomicReferenceArray<LevelChunk> chunksList, ClientChunkCache clientChunkCache, ClientLevel level, LocalPlayer localPlayer, List<Packet<? super ClientGamePacketListener>> gamePackets) {
        gamePackets.addAll(toPackets(chunksList, clientChunkCache, level, localPlayer));
    }

    /**
     * Repeats the gathering done by toPackets but passes a caller-supplied validator through. An
     * empty list is handled by writeCollectedChunkSnapshot returning early.
     */
    static void writeChunkSnapshot(
            AtomicReferenceArray<LevelChunk> chunksList,
            ClientChunkCache clientChunkCache,
            ClientLevel level,
            LocalPlayer localPlayer,
            List<Packet<? super ClientGamePacketListener>> gamePackets,
            Function<ClientboundLevelChunkWithLightPacket, ReplayLevelChunkPacketEncoding.Result> packetValidator
    ) {
        int centerX = localPlayer.getBlockX() >> 4;
        int centerZ = localPlayer.getBlockZ() >> 4;
        List<LevelChunk> chunks = new ArrayList<>(chunksList.length());
        LongOpenHashSet seenChunkPositions = new LongOpenHashSet(chunksList.length());
        for (int i = 0; i < chunksList.length(); i++) {
            LevelChunk chunk = chunksList.get(i);
            if (chunk != null) {
                chunks.add(chunk);
                seenChunkPositions.add(chunk.getPos().toLong());
            }
        }

        if (FlashReplay.isBobbyLoaded && FlashReplay.getConfig().recording.recordBobbyIntoReplay) {
            BobbyUtil.addBobbyChunks(clientChunkCache, chunks, seenChunkPositions);
        }

        gamePackets.addAll(toPacketsForServer(chunks, level.getLightEngine(), centerX, centerZ, packetValidator));
    }
}
