/*
 * Hooks the window's size getters, its GUI scale calculation and its resize callbacks so the
 * replay viewport policy can put its own values in place of vanilla's. Each getter hook runs at
 * return and hands the policy's optional override to the return setter. The framebuffer-to-window
 * ratios computed at the bottom feed the width, height and GUI scale overrides. Resize events are
 * checked against this window's native handle, and the GUI scale setter can be replaced as a whole
 * by writing the shadowed scale fields directly.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.visuals.ReplayViewportPolicy;
import com.mojang.blaze3d.platform.Window;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While an export (or the editor's framebuffer) renders at its own size, the window reports that
 * size to the game and scales the GUI for it.
 */
@Mixin(Window.class)
public abstract class MixinWindow {
	/**
	 * Window size and framebuffer size are shadowed together because their ratio gives the scale
	 * factors below.
	 */
	@Shadow
	private int width;
	@Shadow
	private int height;
	@Shadow
	private int framebufferWidth;
	@Shadow
	private int framebufferHeight;
	/**
	 * Written directly by the GUI scale override when vanilla's setter is cancelled.
	 */
	@Shadow
	private int guiScale;
	@Shadow
	private int guiScaledWidth;
	@Shadow
	private int guiScaledHeight;

	@Shadow
	public abstract long handle();

	@Inject(method = "getWidth", at = @At("RETURN"), cancellable = true)
	private void flashReplay$gameWidth(CallbackInfoReturnable<Integer> cir) {
		ReplayViewportPolicy.applyOptionalInt(ReplayViewportPolicy.gameWidthOverride(flashReplay$widthScale()), cir::setReturnValue);
	}

	@Inject(method = "getHeight", at = @At("RETURN"), cancellable = true)
	private void flashReplay$gameHeight(CallbackInfoReturnable<Integer> cir) {
		ReplayViewportPolicy.applyOptionalInt(ReplayViewportPolicy.gameHeightOverride(flashReplay$heightScale()), cir::setReturnValue);
	}

	@Inject(method = "getScreenWidth", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$screenWidth(CallbackInfoReturnable<Integer> cir) {
		ReplayViewportPolicy.applyOptionalInt(ReplayViewportPolicy.screenWidthOverride(), cir::setReturnValue);
	}

	@Inject(method = "getScreenHeight", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$screenHeight(CallbackInfoReturnable<Integer> cir) {
		ReplayViewportPolicy.applyOptionalInt(ReplayViewportPolicy.screenHeightOverride(), cir::setReturnValue);
	}

	/**
	 * The policy gets vanilla's inputs and both size ratios, so the scale it returns can follow a
	 * framebuffer that differs in size from the window.
	 */
	@Inject(method = "calculateScale", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$guiScale(int requestedScale, boolean forceEven, CallbackInfoReturnable<Integer> cir) {
		ReplayViewportPolicy.applyOptionalInt(
				ReplayViewportPolicy.guiScaleOverride(requestedScale, forceEven, flashReplay$widthScale(), flashReplay$heightScale()),
				cir::setReturnValue
		);
	}

	/**
	 * Resize events of other windows (such as the editor's own viewports) leave the game window
	 * alone.
	 */
	@Inject(method = "onFramebufferResize", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$ignoreForeignFramebufferResize(long window, int newWidth, int newHeight, CallbackInfo ci) {
		// handle() is this window's native handle, and the policy compares it with the window
		// argument of the event.
		ReplayViewportPolicy.cancelForeignResize(window, handle(), ci::cancel);
	}

	@Inject(method = "onResize", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$ignoreForeignResize(long window, int newWidth, int newHeight, CallbackInfo ci) {
		ReplayViewportPolicy.cancelForeignResize(window, handle(), ci::cancel);
	}

	/**
	 * The GUI is scaled for the override size in place of the window's framebuffer.
	 */
	@Inject(method = "setGuiScale(I)V", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$scaledGui(int scale, CallbackInfo ci) {
		ReplayViewportPolicy.applyScaledGuiOverride(
				scale,
				flashReplay$widthScale(),
				flashReplay$heightScale(),
				(guiScale, scaledSize) -> {
					// The policy's scale value is narrowed by cast to fit the int field.
					this.guiScale = (int) guiScale;
					this.guiScaledWidth = scaledSize.width();
					this.guiScaledHeight = scaledSize.height();
				},
				ci::cancel
		);
	}

	@Unique
	private float flashReplay$widthScale() {
		// Framebuffer width per window width, as computed by the policy; with a 2560 pixel
		// framebuffer and a 1280 wide window the raw ratio is 2.
		return ReplayViewportPolicy.clampedFramebufferScale(this.framebufferWidth, this.width);
	}

	@Unique
	private float flashReplay$heightScale() {
		// Same ratio for the height.
		return ReplayViewportPolicy.clampedFramebufferScale(this.framebufferHeight, this.height);
	}
}
