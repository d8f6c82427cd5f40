/*
 * Cancels the debug overlay's render at its start while an export runs, by passing the export flag
 * and the cancel callback to a chrome policy.
 */
package com.mivefen.flashreplay.mixin.client;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.client.ReplayClientChromePolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The debug screen never ends up in exported frames.
 */
@Mixin(targets = "net.minecraft.client.gui.components.DebugScreenOverlay")
public abstract class MixinDebugScreenOverlay {
	/**
	 * With require = 0, Mixin does not fail to load if render is not found, and the hook then does
	 * nothing.
	 */
	@Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideWhileExporting(CallbackInfo ci) {
		ReplayClientChromePolicy.cancelDebugOverlayIfExporting(FlashReplay.isExporting(), ci::cancel);
	}
}
