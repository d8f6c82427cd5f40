/*
 * Exposes two private GenerationChunkHolder methods and its started-work field through
 * GenerationChunkHolderExt. The chunk map uses them when inserting replay chunks to record FULL as
 * started, recompute the allowed status, and complete the FULL future.
 */
package com.mivefen.flashreplay.mixin.replay_server;

import com.mivefen.flashreplay.ext.GenerationChunkHolderExt;

import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(GenerationChunkHolder.class)
public abstract class MixinGenerationChunkHolder implements GenerationChunkHolderExt {
	@Override
	@Invoker("completeFuture")
	public abstract void flashReplay$completeFuture(ChunkStatus status, ChunkAccess chunk);

	@Override
	@Invoker("updateHighestAllowedStatus")
	public abstract void flashReplay$updateHighestAllowedStatus(ChunkMap chunkMap);

	@Override
	@Accessor("startedWork")
	public abstract AtomicReference<ChunkStatus> flashReplay$startedWork();
}
