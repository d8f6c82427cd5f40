/*
 * At the start of ClientPacketListener.clearLevel, asks BlockEntityMapRepair to repair the
 * block-entity maps of the level's loaded chunks, tagged with a world-unload reason. Any failure
 * is swallowed so that clearing proceeds.
 */
package com.mivefen.flashreplay.mixin.record;

import com.mivefen.flashreplay.record.BlockEntityMapRepair;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientPacketListener.class, priority = 2000)
public abstract class MixinClientPacketListenerBlockEntityRepair {
	/**
	 * Shadowed client level; it is nullable and is passed on without a null check.
	 */
	@Shadow @Nullable private ClientLevel level;

	@Inject(method = "clearLevel", at = @At("HEAD"), require = 0)
	private void flashReplay$repairBlockEntityMapsBeforeLifecycleUnload(CallbackInfo ci) {
		try {
			// Runs at HEAD, before the vanilla clearLevel body. Unlike the light-update hook, it
			// does not check for an active recorder.
			BlockEntityMapRepair.repairLoadedChunks(level, "client-world-unload");
		} catch (Throwable ignored) {}
	}
}
