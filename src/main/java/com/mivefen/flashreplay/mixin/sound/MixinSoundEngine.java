/*
 * Two per-call hooks on the sound engine, each reading the current editor state. The listener
 * camera is swapped at the start of updateSource. Each volume from calculateVolume is scaled on
 * its way out by the gain of the bus its sound source maps to.
 */
package com.mivefen.flashreplay.mixin.sound;

import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.state.AudioBusMix;
import com.mivefen.flashreplay.state.AudioBusRouting;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import net.minecraft.client.Camera;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.sounds.SoundSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The editor's audio camera, when set, is where the replay is heard from. The audio mixer's bus
 * gains scale each sound's volume, for playback and the exported audio alike.
 */
@Mixin(SoundEngine.class)
public abstract class MixinSoundEngine {
	/**
	 * The camera argument is replaced before updateSource reads it; the supplier lets the policy
	 * fall back to the game's camera.
	 */
	@ModifyVariable(method = "updateSource", at = @At("HEAD"), argsOnly = true)
	private Camera flashReplay$audioCamera(Camera camera) {
		return ReplayVoiceChatPolicy.selectAudioCamera(EditorStateManager.getCurrent(), () -> camera);
	}

	/**
	 * With require = 0, Mixin skips this hook without failing if no calculateVolume with this
	 * signature exists.
	 */
	@Inject(method = "calculateVolume(FLnet/minecraft/sounds/SoundSource;)F", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$audioBusGain(float volume, SoundSource source, CallbackInfoReturnable<Float> cir) {
		EditorState editorState = EditorStateManager.getCurrent();
		// With no editor state, or a state without a mix, the game's volume is returned unchanged.
		AudioBusMix mix = editorState == null ? null : editorState.audioBusMix;
		if (mix != null) {
			// The gain multiplies the finished volume, for example 0.8 at a gain of 0.5 gives 0.4.
			cir.setReturnValue(cir.getReturnValue() * mix.effectiveGain(AudioBusRouting.busFor(source)));
		}
	}
}
