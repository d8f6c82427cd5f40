package com.mivefen.flashreplay.mixin.record;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.capture.RecordedClientCapturePolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records what the recorded client does to its own level without a packet from the server: its
 * level events, its own sounds, and the blocks it predicts while using items.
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

	@Inject(method = "playSeededSound(Lnet/minecraft/world/entity/Entity;DDDLnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V", at = @At("HEAD"), require = 0)
	private void flashReplay$capturePositionedSound(@Nullable Entity source, double x, double y, double z, Holder<SoundEvent> sound,
			SoundSource soundSource, float volume, float pitch, long seed, CallbackInfo ci) {
		RecordedClientCapturePolicy.captureLocalPositionedSound(FlashReplay.RECORDER, flashReplay$initiator(source),
				Minecraft.getInstance().player, x, y, z, sound, soundSource, volume, pitch, seed);
	}

	@Inject(method = "playSeededSound(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/core/Holder;Lnet/minecraft/sounds/SoundSource;FFJ)V", at = @At("HEAD"), require = 0)
	private void flashReplay$captureEntitySound(@Nullable Entity source, Entity entity, Holder<SoundEvent> sound,
			SoundSource soundSource, float volume, float pitch, long seed, CallbackInfo ci) {
		RecordedClientCapturePolicy.captureLocalEntitySound(FlashReplay.RECORDER, flashReplay$initiator(source),
				Minecraft.getInstance().player, entity, sound, soundSource, volume, pitch, seed);
	}

	/**
	 * A block set while the client predicts an item use never comes back from the server as an
	 * update, so it is recorded as one.
	 */
	@ModifyExpressionValue(method = "setBlock", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/prediction/BlockStatePredictionHandler;isPredicting()Z"), require = 0)
	private boolean flashReplay$capturePredictedBlock(boolean predicting,
			@Local(argsOnly = true) BlockPos pos, @Local(argsOnly = true) BlockState state) {
		RecordedClientCapturePolicy.capturePredictedBlockUpdate(FlashReplay.RECORDER, predicting, pos, state);
		return predicting;
	}

	@Unique
	@Nullable
	private static Player flashReplay$initiator(@Nullable Entity source) {
		return source instanceof Player player ? player : null;
	}
}
