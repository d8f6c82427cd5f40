package com.mivefen.flashreplay.mixin.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.capture.RecordedClientCapturePolicy;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The play listener is built when configuration finishes, with the registries the server sent; a
 * running recorder encodes what follows with them.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinClientPacketListenerRegistryAccess {
	@Shadow
	public abstract RegistryAccess.Frozen registryAccess();

	@Inject(method = "<init>", at = @At("RETURN"))
	private void flashReplay$applyConfigurationRegistryAccess(CallbackInfo ci) {
		RecordedClientCapturePolicy.applyConfigurationRegistryAccess(FlashReplay.RECORDER, this::registryAccess);
	}
}
