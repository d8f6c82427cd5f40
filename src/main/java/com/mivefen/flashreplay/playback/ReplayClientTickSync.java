/*
 * Keeps replay viewers' clients in step with the replay server after each run update.
 * syncAfterRunUpdate is the entry point, and it works in three steps. First it does a one-time
 * refresh after a processed snapshot. Then it streams resident chunks inside each viewer's view
 * square. Last it applies the freeze plan chosen by planFreezeSync to the tick rate manager.
 * frSentChunks holds, per viewer UUID, the chunks already handed to that viewer's chunk sender;
 * the refresh clears it so the stream sends them again.
 */
package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ChunkMapExt;
import com.mivefen.flashreplay.ext.ServerLevelExt;
import com.mivefen.flashreplay.ext.ServerTickRateManagerExt;
import com.mivefen.flashreplay.packet.ReplayClearParticles;
import com.mivefen.flashreplay.packet.ReplayForceClientTick;
import com.mivefen.flashreplay.packet.ReplayInstantlyLerp;
import com.mivefen.flashreplay.util.ChunkKeys;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.ServerTickRateManager;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;

final class ReplayClientTickSync {
    private final ReplayServer server;

    ReplayClientTickSync(ReplayServer server) {
        this.server = server;
    }

    /**
     * forceClientTick takes precedence over setFrozen in syncAfterRunUpdate; when forceClientTick
     * is false, frozen is applied only if setFrozen is true.
     */
    static record FreezeSyncPlan(boolean forceClientTick, boolean setFrozen, boolean frozen) {
        static final FreezeSyncPlan NOOP = new FreezeSyncPlan(false, false, false);
        static final FreezeSyncPlan FORCE_TICK = new FreezeSyncPlan(true, true, true);
        static final FreezeSyncPlan FREEZE = new FreezeSyncPlan(false, true, true);
        static final FreezeSyncPlan UNFREEZE = new FreezeSyncPlan(false, true, false);
    }

    /**
     * Decides how the tick rate manager's frozen state should follow the replay. For example, not
     * exporting, paused, tick unchanged and manager running gives FREEZE; not exporting, not
     * paused, manager frozen but replay not frozen gives UNFREEZE; exporting with the manager
     * already frozen gives NOOP.
     */
    static FreezeSyncPlan planFreezeSync(boolean exportJobActive,
                                         boolean replayPaused,
                                         boolean tickChanged,
                                         boolean tickRateManagerFrozen,
                                         boolean replayFrozen,
                                         boolean fastForwarding) {
        // Fast-forwarding leaves the frozen state untouched whatever the other inputs are.
        if (fastForwarding) return FreezeSyncPlan.NOOP;
        if (!exportJobActive) {
            if (replayPaused) {
                // While paused, a client tick is forced only when the replay tick moved.
                if (tickChanged) return FreezeSyncPlan.FORCE_TICK;
                if (!tickRateManagerFrozen) return FreezeSyncPlan.FREEZE;
            } else if (tickRateManagerFrozen != replayFrozen) {
                return replayFrozen ? FreezeSyncPlan.FREEZE : FreezeSyncPlan.UNFREEZE;
            }
        } else if (!tickRateManagerFrozen) {
            return FreezeSyncPlan.FREEZE;
        }
        return FreezeSyncPlan.NOOP;
    }

    /**
     * During an export or fast-forward this returns false and the processedSnapshot flag stays
     * set, so the refresh can still run on a later update.
     */
    static boolean shouldRefreshProcessedSnapshot(boolean exportJobActive, boolean fastForwarding, boolean processedSnapshot) {
        return !exportJobActive && !fastForwarding && processedSnapshot;
    }

    void syncAfterRunUpdate(ServerTickRateManager tickRateManager,
                            boolean exportJobActive,
                            boolean replayPaused,
                            boolean tickChanged,
                            boolean replayFrozen,
                            boolean fastForwarding) {
        if (shouldRefreshProcessedSnapshot(exportJobActive, fastForwarding, server.processedSnapshot)) {
            refreshAfterProcessedSnapshot();
        }
        // Stream resident chunks to replay viewers on every update.
        streamResidentReplayChunks();

        FreezeSyncPlan plan = planFreezeSync(exportJobActive,
                replayPaused,
                tickChanged,
                tickRateManager.isFrozen(),
                replayFrozen,
                fastForwarding);
        // Whatever the prior state, this branch always leaves the manager frozen with client
        // updates suppressed.
        if (plan.forceClientTick()) {
            // Briefly unfreeze and allow client updates while the viewers are told to tick once,
            // then freeze again and suppress client updates.
            if (tickRateManager.isFrozen()) {
                tickRateManager.setFrozen(false);
            }
            ((ServerTickRateManagerExt) tickRateManager).flashReplay$setSuppressClientUpdates(false);
            // The force-tick packets go out in the window while the manager is unfrozen and client
            // updates are allowed.
            for (ReplayPlayer player : server.getReplayViewers()) {
                PacketDistributor.sendToPlayer(player, ReplayForceClientTick.INSTANCE);
            }
            tickRateManager.setFrozen(true);
            ((ServerTickRateManagerExt) tickRateManager).flashReplay$setSuppressClientUpdates(true);
        } else if (plan.setFrozen()) {
            tickRateManager.setFrozen(plan.frozen());
        }
    }

    /**
     * Sends pending chunks to every viewer. It then tells the clients to snap entities to their
     * interpolation targets and clear particles, so state left over from before the snapshot is
     * not shown.
     */
    private void refreshAfterProcessedSnapshot() {
        // Runs once per processed snapshot; the flag is consumed here.
        if (!server.processedSnapshot) return;
        // The flag is cleared before the work, so it is consumed even if a later step throws.
        server.processedSnapshot = false;

        for (ReplayPlayer player : server.getReplayViewers()) {
            player.connection.chunkSender.sendNextChunks(player);
            PacketDistributor.sendToPlayer(player, ReplayInstantlyLerp.INSTANCE);
            PacketDistributor.sendToPlayer(player, ReplayClearParticles.INSTANCE);
        }

        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer p : level.players()) {
                if (p instanceof ReplayPlayer) {
                    // Chunk tracking is updated for each replay player in every level; the call is
                    // made twice back to back.
                    level.getChunkSource().move(p);
                    level.getChunkSource().move(p);
                }
            }
        }

        // Forget which chunks were streamed so the resident stream sends them again.
        frSentChunks.clear();
    }

    // Per replay viewer: resident chunks already handed to its chunk sender.
    private final Map<UUID, LongOpenHashSet> frSentChunks = new HashMap<>();

    /**
     * Any failure is logged and swallowed. The caller then goes on to the freeze sync even if
     * streaming breaks partway through.
     */
    private void streamResidentReplayChunks() {
        try {
            int viewDistance = server.getPlayerList().getViewDistance();
            for (ServerLevel level : server.getAllLevels()) {
                ServerChunkCache chunkCache = level.getChunkSource();
                // If the chunk map does not implement ChunkMapExt, chunks are still marked
                // sendable and streamed, only not retained.
                ChunkMapExt chunkMapExt = (chunkCache.chunkMap instanceof ChunkMapExt found) ? found : null;
                ServerLevelExt levelExt = (ServerLevelExt) level;
                LongSet residentChunks = levelExt.flashReplay$getResidentChunksSnapshot();

                for (ServerPlayer player : level.players()) {
                    if (!(player instanceof ReplayPlayer)) continue;
                    // Entries are created lazily per viewer UUID and cleared only by
                    // refreshAfterProcessedSnapshot.
                    LongOpenHashSet sent = frSentChunks.computeIfAbsent(player.getUUID(), k -> new LongOpenHashSet());

                    // Drop streamed chunks outside the view square, then enqueue resident chunks
                    // in view that have not been streamed yet.
                    LongOpenHashSet currentView = visibleChunkPositions(player.chunkPosition(), viewDistance);
                    pruneStreamedChunksOutsideCurrentView(sent, currentView);
                    boolean enqueuedAny = false;
                    for (long key : currentView) {
                        // A chunk that is not resident is dropped from the sent set, so it is
                        // enqueued again once it becomes resident.
                        if (!residentChunks.contains(key)) {
                            forgetStreamedChunk(sent, key);
                            continue;
                        }
                        int cx = ChunkKeys.x(key);
                        int cz = ChunkKeys.z(key);
                        LevelChunk chunk = chunkCache.getChunkNow(cx, cz);
                        // The same applies to a resident chunk that is not loaded yet: forgetting
                        // it lets a later update send it.
                        if (chunk == null) {
                            forgetStreamedChunk(sent, key);
                            continue;
                        }
                        if (chunkMapExt != null) {
                            chunkMapExt.flashReplay$retainReplayChunk(key);
                        }
                        levelExt.flashReplay$markChunkAsSendable(key);
                        // Only chunks newly added to the sent set are queued, so each chunk is
                        // queued once until it is forgotten or pruned.
                        if (markChunkStreamedIfNew(sent, key)) {
                            player.connection.chunkSender.markChunkPendingToSend(chunk);
                            enqueuedAny = true;
                        }
                    }
                    // The sender is flushed when something was queued or the viewer still has
                    // streamed chunks.
                    if (!enqueuedAny && sent.isEmpty()) continue;
                    player.connection.chunkSender.sendNextChunks(player);
                }
            }
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn("[Flash Replay] Replay resident chunk stream failed (non-fatal): {}", t.toString());
        }
    }

    /**
     * Builds the (2d+1) by (2d+1) square of packed chunk keys around the center. For example, a
     * view distance of 2 gives 25 keys, and 0 gives only the center chunk.
     */
    static LongOpenHashSet visibleChunkPositions(ChunkPos center, int viewDistance) {
        LongOpenHashSet currentView = new LongOpenHashSet((viewDistance * 2 + 1) * (viewDistance * 2 + 1));
        for (int dx = -viewDistance; dx <= viewDistance; dx++) {
            for (int dz = -viewDistance; dz <= viewDistance; dz++) {
                currentView.add(ChunkKeys.pack(center.x + dx, center.z + dz));
            }
        }
        return currentView;
    }

    static void pruneStreamedChunksOutsideCurrentView(LongOpenHashSet streamedChunks, LongOpenHashSet currentView) {
        streamedChunks.retainAll(currentView);
    }

    /**
     * Returns true only when the key was not already present, which is what marks a chunk as newly
     * streamed.
     */
    static boolean markChunkStreamedIfNew(LongOpenHashSet streamedChunks, long chunkPos) {
        return streamedChunks.add(chunkPos);
    }

    static void forgetStreamedChunk(LongOpenHashSet streamedChunks, long chunkPos) {
        streamedChunks.remove(chunkPos);
    }
}
