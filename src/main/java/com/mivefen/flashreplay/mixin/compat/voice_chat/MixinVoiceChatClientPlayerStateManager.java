/*
 * Hooks the voice chat client's isPlayerDisconnected check at its start. The current replay state
 * goes to ReplayVoiceChatPolicy, which chooses an override value, and applyBooleanOverride decides
 * whether to pass it to setReturnValue. If no value is set, the original check runs.
 */
package com.mivefen.flashreplay.mixin.compat.voice_chat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("voicechat")
@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager", remap = false)
public class MixinVoiceChatClientPlayerStateManager {
    /**
     * With require = 0 the hook is dropped without error if the target method does not exist.
     */
    @Inject(method = "isPlayerDisconnected", at = @At("HEAD"), cancellable = true, require = 0)
    public void flashReplay$isPlayerDisconnected(CallbackInfoReturnable<Boolean> callback) {
        ReplayVoiceChatPolicy.applyBooleanOverride(
                ReplayVoiceChatPolicy.playerDisconnectedOverride(FlashReplay.isInReplay()),
                callback::setReturnValue);
    }
}
