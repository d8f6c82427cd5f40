package com.mivefen.flashreplay.mixin.record;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.capture.RecordedClientCapturePolicy;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.resources.sounds.SoundInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * The hit sound while the local player breaks a block is played by the client alone, so it is
 * recorded as it is played.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MixinMultiPlayerGameModeCapture {
	@ModifyArg(method = "continueDestroyBlock", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/sounds/SoundManager;play"), require = 0)
	private SoundInstance flashReplay$captureBreakingSound(SoundInstance soundInstance) {
		RecordedClientCapturePolicy.captureBreakingSound(FlashReplay.RECORDER, soundInstance);
		return soundInstance;
	}
}
