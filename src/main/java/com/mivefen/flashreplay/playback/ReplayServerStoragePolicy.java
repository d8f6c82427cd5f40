package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ChunkMapExt;
import com.mivefen.flashreplay.ext.ServerChunkCacheExt;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The replay server has no disk storage and no generator: its chunks exist only as the recording
 * sends them, nothing is saved, and lighting comes with the recorded chunk packets.
 */
public final class ReplayServerStoragePolicy {
    private ReplayServerStoragePolicy() {
    }

    /**
     * Answers a chunk lookup on the replay server without blocking on generation: a loaded chunk is
     * returned as it is, a missing one is inserted empty and full at once.
     */
    public static void serveNonBlockingReplayChunk(ServerLevel level, ChunkMap chunkMap, ServerChunkCache chunkCache,
                                                   int x, int z, CallbackInfoReturnable<ChunkAccess> cir) {
        if (level == null || !(level.getServer() instanceof ReplayServer server)) {
            return;
        }
        // Other threads hand the lookup to the server thread, which answers it here.
        if (!server.isSameThread()) {
            return;
        }
        LevelChunk chunk = chunkCache instanceof ServerChunkCacheExt cacheExt ? cacheExt.flashReplay$getChunkNow(x, z) : null;
        if (chunk == null && chunkMap instanceof ChunkMapExt chunkMapExt) {
            chunk = chunkMapExt.flashReplay$insertReplayChunkFull(x, z);
        }
        if (chunk != null) {
            cir.setReturnValue(chunk);
        }
    }

    public static void cancelReplayServerChunkSave(MinecraftServer server, CallbackInfo ci) {
        if (server instanceof ReplayServer) {
            ci.cancel();
        }
    }

    public static void completeLightStageDuringReplay(ChunkAccess chunkAccess,
                                                      CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
        if (FlashReplay.isInReplay()) {
            cir.setReturnValue(CompletableFuture.completedFuture(chunkAccess));
        }
    }
}
