package com.mivefen.flashreplay.mixin.record;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.capture.RecordedClientCapturePolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records what the recorded client does to its own level without a packet from the server: its
 * level events and the blocks it predicts while using items.
 */
@Mixin(ClientLevel.class)
public abstract class MixinClientLevelEventCapture {
	/**
	 * Only events the local player starts are the client's own; the others came in as packets
	 * and are recorded there.
	 */
	@Inject(method = "levelEvent", at = @At("HEAD"), require = 0)
	private void flashReplay$captureLevelEvent(@Nullable Entity source, int type, BlockPos pos, int data, CallbackInfo ci) {
		if (source != null && source == Minecraft.getInstance().player) {
			RecordedClientCapturePolicy.captureLevelEvent(FlashReplay.RECORDER, type, pos, data, false);
		}
	}

	/**
	 * A block the client sets while it predicts an item use is recorded as a block update, as the
	 * player saw it.
	 */
	@ModifyExpressionValue(method = "setBlock", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/prediction/BlockStatePredictionHandler;isPredicting()Z"), require = 0)
	private boolean flashReplay$capturePredictedBlock(boolean predicting,
			@Local(argsOnly = true) BlockPos pos, @Local(argsOnly = true) BlockState state) {
		RecordedClientCapturePolicy.capturePredictedBlockUpdate(FlashReplay.RECORDER, predicting, pos, state);
		return predicting;
	}
}
