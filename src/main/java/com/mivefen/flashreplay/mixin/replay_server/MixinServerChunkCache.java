/*
 * Adjusts the server chunk cache for replay playback: every getChunk call is first offered to the
 * replay storage policy, and saving is cancelled when that policy decides so. It also purges
 * snapshot chunks through the chunk map's unload extension, clearing level.noSave while unloads
 * run and restoring it afterwards.
 */
package com.mivefen.flashreplay.mixin.replay_server;

import com.mivefen.flashreplay.ext.ChunkMapExt;
import com.mivefen.flashreplay.ext.ServerChunkCacheExt;
import com.mivefen.flashreplay.playback.ReplayServerChunkResidencyPolicy;
import com.mivefen.flashreplay.playback.ReplayServerStoragePolicy;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerChunkCache.class, priority = 1500)
public abstract class MixinServerChunkCache implements ServerChunkCacheExt {
	@Shadow @Final ServerLevel level;

	@Shadow @Final public ChunkMap chunkMap;

	@Shadow
	public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);

	@Invoker("clearCache")
	protected abstract void flashReplay$clearLastChunkCache();

	@Inject(
		method = "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;",
		at = @At("HEAD"),
		cancellable = true
	)
	private void flashReplay$nonBlockingReplayGetChunk(
		int x,
		int z,
		ChunkStatus requiredStatus,
		boolean load,
		CallbackInfoReturnable<ChunkAccess> cir
	) {
		// The policy can set a return value here and skip the vanilla blocking load; if it sets
		// none, the vanilla lookup continues.
		ReplayServerStoragePolicy.serveNonBlockingReplayChunk(this.level, this.chunkMap, (ServerChunkCache) (Object) this, x, z, cir);
	}

	@Override
	public LevelChunk flashReplay$getChunkNow(int chunkX, int chunkZ) {
		return this.getChunkNow(chunkX, chunkZ);
	}

	@Override
	public int flashReplay$purgeSnapshotChunksExcept(LongSet retainedChunkPositions) {
		// Returns 0 and changes nothing when the policy forbids purging or the chunk map lacks the
		// unload extension.
		if (!ReplayServerChunkResidencyPolicy.shouldPurgeSnapshotChunks(this.level) || !(this.chunkMap instanceof ChunkMapExt chunkMapExt)) {
			return 0;
		}

		boolean oldNoSave = this.level.noSave;
		try {
			int scheduled = chunkMapExt.flashReplay$scheduleReplayChunksForUnloadExcept(retainedChunkPositions);
			if (scheduled > 0) {
				// noSave is cleared only while unloads are processed; the finally block restores
				// the previous value even if processing throws.
				this.level.noSave = false;
				chunkMapExt.flashReplay$processReplayChunkUnloadsImmediately();
			}
			return scheduled;
		} finally {
			this.level.noSave = oldNoSave;
			// Drops the cache's remembered recent lookups after every purge attempt, so no
			// reference to a removed chunk is handed out.
			this.flashReplay$clearLastChunkCache();
		}
	}

	@Inject(method = "save", at = @At("HEAD"), cancellable = true)
	private void flashReplay$skipReplayChunkSave(boolean flush, CallbackInfo ci) {
		// The server is passed to the policy, which may cancel the whole cache save.
		ReplayServerStoragePolicy.cancelReplayServerChunkSave(this.level.getServer(), ci);
	}
}
