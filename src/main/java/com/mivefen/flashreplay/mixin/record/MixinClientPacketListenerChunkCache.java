package com.mivefen.flashreplay.mixin.record;

import com.mivefen.flashreplay.record.ChunkPacketCache;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Targeted {@code ClientPacketListener} hooks for the raw chunk cache:
 *
 * <ul>
 *   <li><b>Populate</b> at {@code handleLevelChunkWithLight} (HEAD).</li>
 *   <li><b>Evict</b> at {@code handleForgetLevelChunk}, the three chunk delta handlers
 *       ({@code handleBlockUpdate}, {@code handleBlockEntityData}, {@code handleChunkBlocksUpdate}),
 *       and {@code clearLevel}.</li>
 * </ul>
 *
 * <p>Each handler swallows its own failures, so the packet still reaches the listener.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinClientPacketListenerChunkCache {

	/**
	 * require = 0 lets each hook be skipped without failing mixin application, and every failure
	 * is swallowed so the packet still reaches vanilla handling.
	 */
	@Inject(method = "clearLevel", at = @At("HEAD"), require = 0)
	private void flashReplay$clearRawChunkPacketsWithLevel(CallbackInfo ci) {
		try { ChunkPacketCache.clear(); } catch (Throwable ignored) {}
	}

	@Inject(method = "handleLevelChunkWithLight", at = @At("HEAD"), require = 0)
	private void flashReplay$cacheRawChunkPacket(ClientboundLevelChunkWithLightPacket packet, CallbackInfo ci) {
		try { ChunkPacketCache.maybeCache(packet); } catch (Throwable ignored) {}
	}

	@Inject(method = "handleForgetLevelChunk", at = @At("HEAD"), require = 0)
	private void flashReplay$evictForgottenChunk(ClientboundForgetLevelChunkPacket packet, CallbackInfo ci) {
		// Uses the same packed key as flashReplay$chunkKey, so forgetting a chunk evicts the entry
		// that caching stored.
		try { ChunkPacketCache.evict(packet.pos().toLong()); } catch (Throwable ignored) {}
	}

	/**
	 * A cached raw packet stops matching the chunk once any block in it changes, so deltas evict
	 * the whole chunk.
	 */
	@Inject(method = "handleBlockUpdate", at = @At("HEAD"), require = 0)
	private void flashReplay$evictOnBlockUpdate(ClientboundBlockUpdatePacket packet, CallbackInfo ci) {
		try { ChunkPacketCache.evict(flashReplay$chunkKey(packet.getPos())); } catch (Throwable ignored) {}
	}

	@Inject(method = "handleBlockEntityData", at = @At("HEAD"), require = 0)
	private void flashReplay$evictOnBlockEntityData(ClientboundBlockEntityDataPacket packet, CallbackInfo ci) {
		try { ChunkPacketCache.evict(flashReplay$chunkKey(packet.getPos())); } catch (Throwable ignored) {}
	}

	@Inject(method = "handleChunkBlocksUpdate", at = @At("HEAD"), require = 0)
	private void flashReplay$evictOnSectionBlocksUpdate(ClientboundSectionBlocksUpdatePacket packet, CallbackInfo ci) {
		// Every block update in a section packet targets the same chunk; take it from the first.
		try {
			// Long.MIN_VALUE marks "no update seen"; a one-element array lets the lambda write it.
			// A packet with no updates evicts nothing.
			final long[] chunkKey = {Long.MIN_VALUE};
			packet.runUpdates((pos, state) -> {
				if (chunkKey[0] == Long.MIN_VALUE) chunkKey[0] = flashReplay$chunkKey(pos);
			});
			if (chunkKey[0] != Long.MIN_VALUE) ChunkPacketCache.evict(chunkKey[0]);
		} catch (Throwable ignored) {}
	}

	/**
	 * Shifting right by 4 floors toward negative infinity, e.g. x = 31 gives chunk 1 and x = -1
	 * gives chunk -1.
	 */
	private static long flashReplay$chunkKey(BlockPos pos) {
		return new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4).toLong();
	}
}
