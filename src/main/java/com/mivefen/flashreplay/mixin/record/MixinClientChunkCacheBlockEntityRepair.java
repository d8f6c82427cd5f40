/*
 * Before the client chunk cache handles a light update, and only while a recorder exists, asks
 * BlockEntityMapRepair to repair the chunk column of the updated section. The call is tagged with
 * a reason string, and any throwable is swallowed so that light handling continues.
 */
package com.mivefen.flashreplay.mixin.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.record.BlockEntityMapRepair;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientChunkCache.class, priority = 2000)
public abstract class MixinClientChunkCacheBlockEntityRepair {
	/**
	 * require = 0 lets loading go on without error if the target method is absent; the hook is
	 * then simply not applied.
	 */
	@Inject(method = "onLightUpdate", at = @At("HEAD"), require = 0)
	private void flashReplay$repairBlockEntityMapBeforeLightCallbacks(LightLayer type, SectionPos pos, CallbackInfo ci) {
		if (FlashReplay.RECORDER == null) return;
		try {
			// SectionPos X and Z are chunk coordinates, so they identify the chunk column
			// directly.
			BlockEntityMapRepair.repairLoadedChunk((ClientChunkCache) (Object) this, pos.getX(), pos.getZ(), "recording-light-update");
		} catch (Throwable ignored) {}
	}
}
