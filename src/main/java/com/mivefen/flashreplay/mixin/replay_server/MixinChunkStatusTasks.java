/*
 * Intercepts both light stages of chunk generation at their start and passes the chunk and
 * callback to ReplayServerStoragePolicy, which can set a finished result and skip vanilla
 * lighting.
 */
package com.mivefen.flashreplay.mixin.replay_server;

import com.mivefen.flashreplay.playback.ReplayServerStoragePolicy;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStatusTasks.class)
public class MixinChunkStatusTasks {
	@Inject(method = "initializeLight", at = @At("HEAD"), cancellable = true)
	private static void flashReplay$skipInitialLightDuringReplay(
		WorldGenContext worldGenContext,
		ChunkStep chunkStep,
		StaticCache2D<GenerationChunkHolder> staticCache2D,
		ChunkAccess chunkAccess,
		CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir
	) {
		// If the policy sets no return value, the callback stays uncancelled and the vanilla light
		// initialization runs as usual.
		ReplayServerStoragePolicy.completeLightStageDuringReplay(chunkAccess, cir);
	}

	@Inject(method = "light", at = @At("HEAD"), cancellable = true)
	private static void flashReplay$skipLightDuringReplay(
		WorldGenContext worldGenContext,
		ChunkStep chunkStep,
		StaticCache2D<GenerationChunkHolder> staticCache2D,
		ChunkAccess chunkAccess,
		CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir
	) {
		// Same hand-off as the initial light stage, applied to the main light stage.
		ReplayServerStoragePolicy.completeLightStageDuringReplay(chunkAccess, cir);
	}
}
