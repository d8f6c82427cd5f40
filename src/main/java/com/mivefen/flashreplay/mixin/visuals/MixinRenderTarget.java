package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.visuals.ReplayViewportPolicy;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.GpuTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The blit of a render target to the screen: the editor's replay frame may take its place.
 */
@Mixin(RenderTarget.class)
public abstract class MixinRenderTarget {
	@Shadow
	protected GpuTexture colorTexture;

	/**
	 * The screen blit copies the colour texture as it is, without blending.
	 */
	@Inject(method = "blitToScreen", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$blitReplayUiFrame(CallbackInfo ci) {
		ReplayViewportPolicy.blitReplayUiFrameIfNeeded(
				(RenderTarget) (Object) this,
				this.colorTexture instanceof GlTexture glTexture ? glTexture.glId() : 0,
				true,
				ci::cancel
		);
	}
}
