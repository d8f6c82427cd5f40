/*
 * Extends the server chunk map so a replay server can insert fully loaded chunks directly, queue
 * and force chunk unloads, and report how many chunks are resident. Inserted chunks reuse or
 * create a holder in the working holder map, are marked FULL, and are published by promoting the
 * map. The unload methods share the vanilla drop queue with tick: scheduling adds positions,
 * retaining removes them, and processing unloads drains them. On a replay server, the tick head
 * strips retained positions from that queue and the tick tail drains it. Per-chunk saves are
 * refused, and null-pointer failures in generation scheduling are swallowed.
 */
package com.mivefen.flashreplay.mixin.replay_server;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ChunkMapExt;
import com.mivefen.flashreplay.ext.GenerationChunkHolderExt;
import com.mivefen.flashreplay.playback.ReplayChunkResidencyDiagnostics;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.playback.ReplayServerChunkResidencyPolicy;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongBidirectionalIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.server.level.ChunkGenerationTask;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChunkMap.class, priority = 1500)
public abstract class MixinChunkMap implements ChunkMapExt {
	/**
	 * Ticket level used both to build a replay holder and to set its ticket level afterwards, so
	 * the two always agree.
	 */
	private static final int FLASHREPLAY_FULL_CHUNK_LEVEL = 33;

	@Shadow @Final ServerLevel level;

	/**
	 * Working holder map that chunk insertion writes to and bulk unload scheduling walks;
	 * promoteChunkMap copies it to the visible map only while modified is set.
	 */
	@Shadow @Final private Long2ObjectLinkedOpenHashMap<ChunkHolder> updatingChunkMap;

	@Shadow @Final private Long2ObjectLinkedOpenHashMap<ChunkHolder> pendingUnloads;

	/**
	 * Positions queued for unload, which processUnloads consumes.
	 */
	@Shadow @Final LongSet toDrop;

	@Shadow @Final private ThreadedLevelLightEngine lightEngine;

	@Shadow private boolean modified;

	@Invoker("processUnloads")
	protected abstract void flashReplay$invokeProcessUnloads(BooleanSupplier hasMoreTime);

	@Invoker("promoteChunkMap")
	protected abstract boolean flashReplay$invokePromoteChunkMap();

	@Invoker("getUpdatingChunkIfPresent")
	protected abstract ChunkHolder flashReplay$invokeGetUpdatingChunkIfPresent(long chunkPos);

	@Invoker("onFullChunkStatusChange")
	protected abstract void flashReplay$invokeOnFullChunkStatusChange(ChunkPos pos, FullChunkStatus status);

	@Invoker("onLevelChange")
	protected abstract void flashReplay$invokeOnLevelChange(ChunkPos pos, IntSupplier levelSupplier, int newLevel, IntConsumer levelConsumer);

	@Override
	public LevelChunk flashReplay$insertReplayChunkFull(int x, int z) {
		long key = ChunkPos.asLong(x, z);
		ChunkPos pos = new ChunkPos(key);
		ChunkHolder holder = this.flashReplay$invokeGetUpdatingChunkIfPresent(key);
		if (holder != null) {
			ChunkAccess chunk = holder.getChunkIfPresentUnchecked(ChunkStatus.FULL);
			if (chunk instanceof LevelChunk levelChunk) {
				return levelChunk;
			}
		}

		// A holder can exist without a FULL chunk, so one is created only when the position has
		// none; it goes into the working map so later lookups find it.
		if (holder == null) {
			holder = new ChunkHolder(pos, FLASHREPLAY_FULL_CHUNK_LEVEL, this.level, this.lightEngine, this::flashReplay$invokeOnLevelChange, (ChunkHolder.PlayerProvider) this);
			this.updatingChunkMap.put(key, holder);
		}

		GenerationChunkHolderExt holderExt = (GenerationChunkHolderExt) holder;
		LevelChunk chunk = new LevelChunk(this.level, pos);
		// Exposes the chunk through the holder while the load steps and the Load event run; the
		// finally block clears it even if a step throws.
		holder.currentlyLoading = chunk;
		try {
			// The chunk reads its full status from the holder through this supplier, so later
			// ticket-level changes on the holder are reflected.
			chunk.setFullStatus(((GenerationChunkHolder) (Object) holder)::getFullStatus);
			chunk.runPostLoad();
			chunk.setLoaded(true);
			chunk.registerAllBlockEntitiesAfterLevelLoad();
			chunk.registerTickContainerInLevel(this.level);
			NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
		} finally {
			holder.currentlyLoading = null;
		}

		// Records FULL as the started status, then sets the ticket level and recomputes the
		// allowed status, in that order, before the future is completed.
		holderExt.flashReplay$startedWork().set(ChunkStatus.FULL);
		holder.setTicketLevel(FLASHREPLAY_FULL_CHUNK_LEVEL);
		holderExt.flashReplay$updateHighestAllowedStatus((ChunkMap) (Object) this);
		// Completes the FULL future only if no FULL chunk is present yet, so an already completed
		// holder is not completed twice.
		if (holder.getChunkIfPresentUnchecked(ChunkStatus.FULL) == null) {
			holderExt.flashReplay$completeFuture(ChunkStatus.FULL, chunk);
		}
		this.flashReplay$invokeOnFullChunkStatusChange(pos, FullChunkStatus.FULL);
		// Without this flag set, promoteChunkMap does not publish the working map and the new
		// holder stays invisible.
		this.modified = true;
		this.flashReplay$invokePromoteChunkMap();
		return chunk;
	}

	@Override
	public int flashReplay$scheduleReplayChunksForUnloadExcept(LongSet retainedChunkPositions) {
		int scheduled = 0;
		for (LongBidirectionalIterator iterator = this.updatingChunkMap.keySet().iterator(); iterator.hasNext();) {
			long chunkPos = iterator.nextLong();
			if (retainedChunkPositions.contains(chunkPos)) {
				continue;
			}

			this.toDrop.add(chunkPos);
			scheduled++;
		}
		return scheduled;
	}

	@Override
	public boolean flashReplay$scheduleReplayChunkForUnload(long chunkPos) {
		// True only for a position with a working holder that is not already pending unload and
		// was not already queued.
		boolean scheduled = this.updatingChunkMap.containsKey(chunkPos) && !this.pendingUnloads.containsKey(chunkPos);
		if (scheduled) {
			scheduled = this.toDrop.add(chunkPos);
		}
		return scheduled;
	}

	@Override
	public boolean flashReplay$retainReplayChunk(long chunkPos) {
		// True when the position had been queued, so it will not be dropped on the next unload
		// pass.
		return this.toDrop.remove(chunkPos);
	}

	@Override
	public void flashReplay$processReplayChunkUnloadsImmediately() {
		// A time check that always answers true keeps processUnloads from stopping early; the
		// promote step then publishes the removals.
		this.flashReplay$invokeProcessUnloads(() -> true);
		this.flashReplay$invokePromoteChunkMap();
	}

	@Override
	public ReplayChunkResidencyDiagnostics flashReplay$chunkResidencyDiagnostics(int loadedChunks, int sendableChunks, int pinnedChunks) {
		int updatingChunks = this.updatingChunkMap.size();
		int pendingUnloads = this.pendingUnloads.size();
		int pendingReadyUnloads = 0;
		int pendingSavePending = 0;
		int pendingGenerationReferences = 0;

		// Counts pending holders that are ready for saving, and separately those whose save future
		// has not finished.
		for (ChunkHolder holder : this.pendingUnloads.values()) {
			if (holder.isReadyForSaving()) {
				pendingReadyUnloads++;
			}
			if (!holder.getSaveSyncFuture().isDone()) {
				pendingSavePending++;
			}
		}

		int residentChunks = updatingChunks + pendingUnloads;
		return new ReplayChunkResidencyDiagnostics(
			loadedChunks,
			residentChunks,
			sendableChunks,
			pinnedChunks,
			loadedChunks,
			updatingChunks,
			pendingUnloads,
			pendingReadyUnloads,
			pendingSavePending,
			pendingGenerationReferences,
			this.toDrop.size()
		);
	}

	@Inject(method = "tick", at = @At("HEAD"))
	private void flashReplay$retainSendableReplayChunksBeforeUnload(BooleanSupplier hasMoreTime, CallbackInfo ci) {
		// Keep chunks the replay still needs out of this tick's unload set.
		if (this.level != null && this.level.getServer() instanceof ReplayServer) {
			this.toDrop.removeAll(ReplayServerChunkResidencyPolicy.retainedChunksForReplay(this.level));
		}
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void flashReplay$processReplayChunkUnloadsDuringTick(BooleanSupplier hasMoreTime, CallbackInfo ci) {
		// Runs after vanilla unloading with unlimited time, so chunks queued this tick are all
		// drained within the same tick.
		if (this.level != null && this.level.getServer() instanceof ReplayServer) {
			this.flashReplay$invokeProcessUnloads(() -> true);
		}
	}

	@Inject(method = "save(Lnet/minecraft/world/level/chunk/ChunkAccess;)Z", at = @At("HEAD"), cancellable = true)
	private void flashReplay$skipReplayChunkSave(net.minecraft.world.level.chunk.ChunkAccess chunk, CallbackInfoReturnable<Boolean> cir) {
		// Reports every chunk as not saved, so replay chunks are never written.
		if (this.level != null && this.level.getServer() instanceof ReplayServer) {
			cir.setReturnValue(false);
		}
	}

	@WrapMethod(method = "scheduleGenerationTask")
	private ChunkGenerationTask flashReplay$guardReplayChunkGeneration(ChunkStatus status, ChunkPos pos, Operation<ChunkGenerationTask> original) {
		// Only replay servers catch the exception, and callers then get a null task; other servers
		// call the original unchanged and any exception propagates.
		if (this.level != null && this.level.getServer() instanceof ReplayServer) {
			try {
				return original.call(status, pos);
			} catch (NullPointerException e) {
				// A surrounding chunk's holder may already be unloaded; skip this request instead of failing playback.
				FlashReplay.LOGGER.debug("Skipped replay chunk generation at {} (a surrounding chunk's holder was unloaded)", pos);
				return null;
			}
		}
		return original.call(status, pos);
	}
}
