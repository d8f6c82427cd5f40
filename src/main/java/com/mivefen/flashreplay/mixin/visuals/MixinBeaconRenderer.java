/*
 * Cancels the beacon renderer's submit when the editor state says beams are off; otherwise submit
 * runs untouched.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The editor can turn beacon beams off.
 */
@Mixin(targets = "net.minecraft.client.renderer.blockentity.BeaconRenderer")
public abstract class MixinBeaconRenderer {
	@Inject(method = "submit", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideBeaconBeam(CallbackInfo ci) {
		// Asked again for every submit, so toggling the setting takes effect on the next frame.
		if (!ReplayVisualRenderPolicy.shouldRenderBeaconBeam(EditorStateManager.getCurrent())) {
			// Cancelling at HEAD skips the whole submit, so nothing of the beam is queued.
			ci.cancel();
		}
	}
}
