/*
 * Per-level replay state: a seed hash, the chunk positions allowed to be sent, resident chunks
 * pinned through ReplayChunkResidencyState, and a switch that gates fresh entity spawns. The
 * sendable set and the resident set are separate, so marking a chunk sendable does not pin it, and
 * the reverse also holds.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.actor.playback.ActorPuppet;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ReplayServerLevelState {
    private long seedHash;
    private final LongSet sendableChunkPositions = new LongOpenHashSet();
    private final ReplayChunkResidencyState residentChunks = new ReplayChunkResidencyState();
    /**
     * Starts true, so every fresh entity is accepted until spawning is switched off.
     */
    private boolean entitySpawningAllowed = true;

    public void setSeedHash(long seedHash) {
        this.seedHash = seedHash;
    }

    public long seedHash() {
        return this.seedHash;
    }

    /**
     * Positions that were never marked, or were unmarked, give false.
     */
    public boolean shouldSendChunk(long pos) {
        return this.sendableChunkPositions.contains(pos);
    }

    public void markChunkAsSendable(long pos) {
        this.sendableChunkPositions.add(pos);
    }

    public void unmarkChunkAsSendable(long pos) {
        this.sendableChunkPositions.remove(pos);
    }

    public void clearSendableChunks() {
        this.sendableChunkPositions.clear();
    }

    /**
     * Returns a new set, so later marks and unmarks do not change a snapshot already taken.
     */
    public LongSet sendableChunksSnapshot() {
        return new LongOpenHashSet(this.sendableChunkPositions);
    }

    public void pinResidentChunk(long pos) {
        this.residentChunks.pin(pos);
    }

    public void unpinResidentChunk(long pos) {
        this.residentChunks.unpin(pos);
    }

    public void clearResidentChunks() {
        this.residentChunks.clear();
    }

    public LongSet residentChunksSnapshot() {
        return this.residentChunks.snapshot();
    }

    public int residentChunkCount() {
        return this.residentChunks.size();
    }

    public void setEntitySpawningAllowed(boolean entitySpawningAllowed) {
        this.entitySpawningAllowed = entitySpawningAllowed;
    }

    // Players and replay puppets are always accepted, even while spawning is disabled.
    public boolean shouldAcceptFreshEntity(boolean vanillaPlayer, boolean flashReplayPuppet) {
        return this.entitySpawningAllowed || vanillaPlayer || flashReplayPuppet;
    }

    /**
     * A null entity fails both instanceof checks, so it is only accepted while spawning is
     * allowed.
     */
    public boolean shouldAcceptFreshEntity(Entity entity) {
        return this.shouldAcceptFreshEntity(entity instanceof Player, entity instanceof ActorPuppet);
    }
}
