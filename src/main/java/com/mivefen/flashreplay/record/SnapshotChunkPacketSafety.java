package com.mivefen.flashreplay.record;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defensive wrapper around Minecraft's {@link ClientboundLevelChunkWithLightPacket}
 * constructor used when building snapshots.
 *
 * <p>Building the packet serializes the chunk's block entities, and a misbehaving
 * third-party block entity can throw and abort the whole chunk. This wrapper contains
 * such throws at the call boundary and returns {@code null} instead; callers skip the
 * affected chunk. The first failure of each exception class is logged at WARN with its
 * stack trace, later ones are only counted.
 */
public final class SnapshotChunkPacketSafety {

    /**
     * The first failure of each exception class is logged with its stack trace; later ones are
     * only counted.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/snapshot-chunk-packet-safety");

    private SnapshotChunkPacketSafety() {}

    /** Per-class-name failure counters. */
    private static final Map<String, Long> FAILURE_COUNTS = new ConcurrentHashMap<>();
    /** Dedupe so the same kind of stack trace is only logged once. */
    private static final Map<String, Boolean> FIRST_FAILURE_LOGGED = new ConcurrentHashMap<>();

    /**
     * Builds a {@link ClientboundLevelChunkWithLightPacket} for the given chunk, or
     * returns {@code null} if building it fails.
     */
    @Nullable
    public static ClientboundLevelChunkWithLightPacket buildChunkPacket(
        LevelChunk chunk,
        ClientLevel level,
        @Nullable BitSet skyLightUpdateMask,
        @Nullable BitSet blockLightUpdateMask
    ) {
        return buildChunkPacket(chunk, level.getLightEngine(), skyLightUpdateMask, blockLightUpdateMask);
    }

    /** Overload for callers who hold the {@link LevelLightEngine} directly. */
    @Nullable
    public static ClientboundLevelChunkWithLightPacket buildChunkPacket(
        LevelChunk chunk,
        LevelLightEngine lightEngine,
        @Nullable BitSet skyLightUpdateMask,
        @Nullable BitSet blockLightUpdateMask
    ) {
        // Construction sits inside the lambda so anything thrown while building the packet happens
        // within tryBuild's try block.
        return tryBuild(() -> new ClientboundLevelChunkWithLightPacket(chunk, lightEngine, skyLightUpdateMask, blockLightUpdateMask));
    }

    /**
     * Generic guard for constructing any snapshot packet that can walk into third-party
     * mod state. Returns {@code null} on failure; callers must skip the affected data.
     */
    @Nullable
    public static <T> T tryBuild(Supplier<T> constructor) {
        // Catches Throwable, so Errors raised by block entity code are contained too and turn into
        // a null result.
        try {
            return constructor.get();
        } catch (Throwable t) {
            String name = t.getClass().getName();
            // The key is the fully qualified class name, so unrelated failures of the same
            // exception class share one counter and one logged trace.
            FAILURE_COUNTS.merge(name, 1L, Long::sum);
            // putIfAbsent returns null only for the first thread to insert a name, so each class
            // logs at most once even under concurrent failures.
            if (FIRST_FAILURE_LOGGED.putIfAbsent(name, Boolean.TRUE) == null) {
                LOGGER.warn(
                    "Snapshot chunk packet construction threw {} — skipping affected chunk(s) and "
                        + "suppressing further stack traces of this kind. A third-party block entity "
                        + "in the snapshot is misbehaving (mod compat issue, not a FlashReplay bug). "
                        + "Call SnapshotChunkPacketSafety.getFailureCounts() for the running total.",
                    name,
                    t
                );
            }
            return null;
        }
    }

    /** Test/diagnostic accessor — returns a snapshot of the per-class failure counts. */
    public static Map<String, Long> getFailureCounts() {
        // Immutable copy; failures counted after this call do not appear in it.
        return Map.copyOf(FAILURE_COUNTS);
    }

    /** Resets internal counters. Tests only. */
    static void resetForTesting() {
        // Clearing both maps lets the next failure of a class be logged again.
        FAILURE_COUNTS.clear();
        FIRST_FAILURE_LOGGED.clear();
    }
}
