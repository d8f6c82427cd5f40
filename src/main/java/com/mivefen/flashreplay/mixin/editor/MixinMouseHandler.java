/*
 * Hooks the vanilla mouse handler at the head of its button, scroll, move, grab and release
 * methods and at the return of its grab query, cancelling or overriding them from editor and
 * export state, and scales and filters camera turn deltas in a replay. A button press passes three
 * gates in turn: the export gate, the Preferences capture, then the editor's general capture test.
 * Scroll and move use only the last gate. The grab hooks defer to ReplayClientChromePolicy and
 * hand it CallbackInfo methods, so the policy decides whether to cancel or override.
 */
package com.mivefen.flashreplay.mixin.editor;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.client.ReplayClientChromePolicy;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.preferences.ImGuiPreferencesSurface;
import com.mivefen.flashreplay.ext.OptionsExt;
import com.mivefen.flashreplay.movement.ReplayMovementPolicy;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mouse events reach the game only when the editor does not take them, and the editor and
 * exports own the cursor grab.
 */
@Mixin(MouseHandler.class)
public abstract class MixinMouseHandler {
	/**
	 * The client held by the vanilla handler, read here only for its options when turn deltas are
	 * scaled.
	 */
	@Shadow
	@Final
	private Minecraft minecraft;

	@Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
	private void flashReplay$routeMouseButton(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
		// The policy gets ci::cancel rather than returning a result, so the only way to learn
		// whether it cancelled is to ask the callback afterwards.
		ReplayClientChromePolicy.cancelMouseUseIfExporting(FlashReplay.isExporting(), ci::cancel);
		// Returning here keeps a click that the export gate has already cancelled from also being
		// offered to the Preferences capture.
		if (ci.isCancelled()) {
			return;
		}
		// A Preferences keybind capture is checked before the general capture test, so a button it
		// claims never reaches that test.
		if (ImGuiPreferencesSurface.captureMouseInput(buttonInfo.button(), action)) {
			ci.cancel();
			return;
		}
		// true marks this as mouse input; the keyboard handler passes false to the same test.
		if (ReplayUI.shouldCaptureInput(true)) {
			ci.cancel();
		}
	}

	/**
	 * Scroll and move have no Preferences capture step, so only the editor's capture test decides
	 * them.
	 */
	@Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
	private void flashReplay$routeMouseScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
		if (ReplayUI.shouldCaptureInput(true)) {
			ci.cancel();
		}
	}

	@Inject(method = "onMove", at = @At("HEAD"), cancellable = true)
	private void flashReplay$routeMouseMove(long window, double x, double y, CallbackInfo ci) {
		if (ReplayUI.shouldCaptureInput(true)) {
			ci.cancel();
		}
	}

	@Inject(method = "grabMouse", at = @At("HEAD"), cancellable = true)
	private void flashReplay$cancelGrab(CallbackInfo ci) {
		// Grab is checked against both the UI and exporting, while release below is checked only
		// against the UI.
		ReplayClientChromePolicy.cancelMouseGrabIfUiOrExporting(ReplayUI.isActive(), FlashReplay.isExporting(), ci::cancel);
	}

	@Inject(method = "releaseMouse", at = @At("HEAD"), cancellable = true)
	private void flashReplay$cancelRelease(CallbackInfo ci) {
		ReplayClientChromePolicy.cancelMouseReleaseIfUiActive(ReplayUI.isActive(), ci::cancel);
	}

	@Inject(method = "isMouseGrabbed", at = @At("RETURN"), cancellable = true)
	private void flashReplay$mouseGrabbed(CallbackInfoReturnable<Boolean> cir) {
		// An empty Optional leaves vanilla's answer in place; the capture test is deferred as a
		// supplier, so it is evaluated only when the policy calls it.
		ReplayClientChromePolicy.mouseGrabbedOverride(
				ReplayUI.isActive(),
				() -> !ReplayUI.shouldCaptureInput(true),
				FlashReplay.isExporting()
		).ifPresent(cir::setReturnValue);
	}

	/**
	 * In a replay, a narrow replay FOV slows the mouse as a longer lens would, and locked axes
	 * do not turn.
	 */
	@WrapOperation(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"), require = 0)
	private void flashReplay$turnPlayer(LocalPlayer player, double yawDelta, double pitchDelta, Operation<Void> original) {
		// The multiplier comes from the current editor state and the stored original FOV, read
		// through OptionsExt, and the same factor is applied to both axes.
		double sensitivity = ReplayVisualRenderPolicy.fovSensitivityMultiplier(EditorStateManager.getCurrent(),
				((OptionsExt) this.minecraft.options).flashReplay$getOriginalFov());
		// Scaling happens before axis locking: a multiplier of 0.5 turns a yaw delta of 10 into 5
		// before lockedLookDeltas sees it.
		ReplayMovementPolicy.LookDeltas deltas = ReplayMovementPolicy.lockedLookDeltas(FlashReplay.isInReplay(),
				FlashReplay.getConfig(), yawDelta * sensitivity, pitchDelta * sensitivity);
		// The wrapped call still goes through LocalPlayer.turn, so only the deltas it receives
		// change.
		original.call(player, deltas.yawDelta(), deltas.pitchDelta());
	}
}
