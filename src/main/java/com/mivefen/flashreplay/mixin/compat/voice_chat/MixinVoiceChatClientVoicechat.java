/*
 * Hooks the start of the voice chat client's microphone thread. The current replay state and the
 * callback's cancel action go to ReplayVoiceChatPolicy, which can stop startMicThread before the
 * thread is created. The connection argument is only needed to match the target signature and is
 * not used.
 */
package com.mivefen.flashreplay.mixin.compat.voice_chat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import de.maxhenkel.voicechat.voice.client.ClientVoicechatConnection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("voicechat")
@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.ClientVoicechat", remap = false)
public class MixinVoiceChatClientVoicechat {
    @Inject(method = "startMicThread", at = @At("HEAD"), cancellable = true, require = 0)
    public void flashReplay$startMicThread(ClientVoicechatConnection connection, CallbackInfo callback) {
        ReplayVoiceChatPolicy.cancelReplayVoiceHook(FlashReplay.isInReplay(), callback::cancel);
    }
}
