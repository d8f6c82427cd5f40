/*
 * Hooks the voice chat SoundManager's openContext at its start and passes the export job to
 * ReplayVoiceChatPolicy.applyExportVoiceContext. Along with the job it passes a supplier of the
 * game sound engine's OpenAL context, the OpenAL thread-local context setter and setReturnValue.
 * The policy can then make that context current and set openContext's result instead of opening a
 * new context.
 */
package com.mivefen.flashreplay.mixin.compat.voice_chat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.client.Minecraft;

import org.lwjgl.openal.EXTThreadLocalContext;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("voicechat")
@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.SoundManager", remap = false)
public class MixinVoiceChatSoundManager {
    @Inject(method = "openContext", at = @At("HEAD"), cancellable = true, require = 0)
    public void flashReplay$openContext(CallbackInfoReturnable<Boolean> callback) {
        ReplayVoiceChatPolicy.applyExportVoiceContext(
                FlashReplay.EXPORT_JOB,
                () -> Minecraft.getInstance().getSoundManager().soundEngine.library.context,
                EXTThreadLocalContext::alcSetThreadContext,
                callback::setReturnValue);
    }
}
