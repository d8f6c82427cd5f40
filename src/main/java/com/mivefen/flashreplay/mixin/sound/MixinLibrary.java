/*
 * Picks the audio device once per sound-engine init and keeps that choice for the rest of init.
 * The HEAD hook reads the export state, stores the decision in the field below and logs it. The
 * two wraps inside init then read that field: one around opening the device and one around
 * creating its OpenAL context. Each hands ReplayAudioLoopbackPolicy the decision plus a callback
 * to the game's own call. The HEAD hook must run before either wrapped call, or they would read
 * the decision left by an earlier init.
 */
package com.mivefen.flashreplay.mixin.sound;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.sound.ReplayAudioLoopbackPolicy;
import com.mojang.blaze3d.audio.Library;

import java.nio.IntBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While an export records audio, the sound engine opens OpenAL's software loopback device (whose
 * samples the export reads) in place of the speakers.
 */
@Mixin(Library.class)
public abstract class MixinLibrary {
	/**
	 * Decided once per init, so the device and its context always match.
	 */
	@Unique
	private boolean flashReplay$usingLoopbackDevice = false;

	/**
	 * HEAD runs before both wrapped calls further into init, so they see this init's decision
	 * rather than the previous one.
	 */
	@Inject(method = "init", at = @At("HEAD"))
	private void flashReplay$chooseDevice(String deviceSpecifier, boolean enableHrtf, CallbackInfo ci) {
		// Export state is read only here, so an export that starts or stops after init does not
		// switch devices until init runs again.
		flashReplay$usingLoopbackDevice = ReplayAudioLoopbackPolicy.shouldUseLoopbackDevice(FlashReplay.isExporting(), FlashReplay.EXPORT_JOB);
		ReplayAudioLoopbackPolicy.logLoopbackDeviceIfNeeded(flashReplay$usingLoopbackDevice, FlashReplay.LOGGER::info);
	}

	@WrapOperation(method = "init", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/audio/Library;openDeviceOrFallback(Ljava/lang/String;)J"))
	private long flashReplay$openDevice(String deviceSpecifier, Operation<Long> original) {
		// The game's own open call is passed as a supplier, so the policy runs it only if it picks
		// the game's path.
		return ReplayAudioLoopbackPolicy.openDevice(flashReplay$usingLoopbackDevice, () -> original.call(deviceSpecifier));
	}

	@WrapOperation(method = "init", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/ALC10;alcCreateContext(JLjava/nio/IntBuffer;)J"))
	private long flashReplay$createContext(long device, IntBuffer attributes, Operation<Long> original) {
		// The device goes in twice: once for the loopback context and once to the lambda that
		// rebuilds the game's own call with its original attributes.
		return ReplayAudioLoopbackPolicy.createContext(
				flashReplay$usingLoopbackDevice,
				device,
				ReplayAudioLoopbackPolicy.stereoAudio(FlashReplay.EXPORT_JOB),
				device,
				attributes,
				(vanillaDevice, vanillaAttributes) -> original.call(vanillaDevice, vanillaAttributes)
		);
	}
}
