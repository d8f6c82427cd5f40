package com.mivefen.flashreplay.mixin.client;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In a replay, a resource reload's loading overlay goes away as soon as it starts fading, so the
 * editor is usable at once.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.LoadingOverlay")
public abstract class MixinLoadingOverlay {
	@Shadow
	@Final
	private Minecraft minecraft;
	@Shadow
	private long fadeOutStart;

	@Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$dismissAfterFade(CallbackInfo ci) {
		ReplayVisualRenderPolicy.dismissLoadingOverlayAfterReplayFade(FlashReplay.isInReplay(), this.fadeOutStart, () -> {
			this.minecraft.setOverlay(null);
			ci.cancel();
		});
	}
}
