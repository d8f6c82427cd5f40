package com.mivefen.flashreplay.mixin.sound;

import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.state.EditorStateManager;

import net.minecraft.client.Camera;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * The editor's audio camera, when set, is where the replay is heard from.
 */
@Mixin(SoundEngine.class)
public abstract class MixinSoundEngine {
	@ModifyVariable(method = "updateSource", at = @At("HEAD"), argsOnly = true)
	private Camera flashReplay$audioCamera(Camera camera) {
		return ReplayVoiceChatPolicy.selectAudioCamera(EditorStateManager.getCurrent(), () -> camera);
	}
}
