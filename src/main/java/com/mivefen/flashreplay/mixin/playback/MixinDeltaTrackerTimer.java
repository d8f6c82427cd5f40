package com.mivefen.flashreplay.mixin.playback;

import com.mivefen.flashreplay.exporting.ExportTimerExt;

import net.minecraft.client.DeltaTracker.Timer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Draws an export frame at its planned partial tick: the export sets it after the run loop has
 * advanced the timer, and it holds until the timer next advances.
 */
@Mixin(Timer.class)
public abstract class MixinDeltaTrackerTimer implements ExportTimerExt {
	@Unique
	private boolean flashReplay$exportTimer = false;
	@Unique
	private float flashReplay$exportPartialTick = 0.0F;
	@Unique
	private boolean flashReplay$exportFrozen = false;

	@Override
	public void flashReplay$setExportPartialTick(float partialTick, boolean frozen) {
		flashReplay$exportTimer = true;
		flashReplay$exportPartialTick = partialTick;
		flashReplay$exportFrozen = frozen;
	}

	@Inject(method = "advanceTime", at = @At("HEAD"))
	private void flashReplay$clearExportPartialTick(long time, boolean advanceGameTime, CallbackInfoReturnable<Integer> cir) {
		flashReplay$exportTimer = false;
	}

	/**
	 * In a frozen export frame what does not run normally is drawn at the end of its tick, as the
	 * game draws a frozen level.
	 */
	@Inject(method = "getGameTimeDeltaPartialTick", at = @At("HEAD"), cancellable = true)
	private void flashReplay$exportPartialTick(boolean runsNormally, CallbackInfoReturnable<Float> cir) {
		if (flashReplay$exportTimer) {
			cir.setReturnValue(!runsNormally && flashReplay$exportFrozen ? 1.0F : flashReplay$exportPartialTick);
		}
	}
}
