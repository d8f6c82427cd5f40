package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.ext.ServerLevelExt;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ServerLevel;

/**
 * Which chunks a replay level keeps loaded: those the replay may send to viewers and those pinned
 * resident by playback.
 */
public final class ReplayServerChunkResidencyPolicy {
    private ReplayServerChunkResidencyPolicy() {
    }

    public static LongSet retainedChunksForReplay(ServerLevel level) {
        LongSet retained = new LongOpenHashSet();
        if (level instanceof ServerLevelExt ext) {
            retained.addAll(ext.flashReplay$getSendableChunksSnapshot());
            retained.addAll(ext.flashReplay$getResidentChunksSnapshot());
        }
        return retained;
    }

    /** Snapshot chunks are only purged on the replay server. */
    public static boolean shouldPurgeSnapshotChunks(ServerLevel level) {
        return level != null && level.getServer() instanceof ReplayServer;
    }
}
