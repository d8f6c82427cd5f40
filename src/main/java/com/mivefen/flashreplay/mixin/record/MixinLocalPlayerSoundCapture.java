package com.mivefen.flashreplay.mixin.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.capture.RecordedClientCapturePolicy;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notify sounds, and the sounds the local player makes itself, are played for the local player
 * alone, at its position.
 */
@Mixin(LocalPlayer.class)
public abstract class MixinLocalPlayerSoundCapture {
	@Inject(method = "playNotifySound", at = @At("HEAD"), require = 0)
	private void flashReplay$captureNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch, CallbackInfo ci) {
		LocalPlayer self = (LocalPlayer) (Object) this;
		RecordedClientCapturePolicy.captureLocalPlayerSound(FlashReplay.RECORDER, sound, source,
				self.getX(), self.getY(), self.getZ(), volume, pitch);
	}

	/**
	 * The player's own sounds play in the players category.
	 */
	@Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("HEAD"), require = 0)
	private void flashReplay$captureOwnSound(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
		LocalPlayer self = (LocalPlayer) (Object) this;
		RecordedClientCapturePolicy.captureLocalPlayerSound(FlashReplay.RECORDER, sound, SoundSource.PLAYERS,
				self.getX(), self.getY(), self.getZ(), volume, pitch);
	}
}
