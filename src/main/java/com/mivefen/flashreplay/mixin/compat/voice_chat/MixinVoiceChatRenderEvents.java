/*
 * Hooks two voice chat HUD methods and hands the current replay state to ReplayVoiceChatPolicy for
 * each. For shouldShowIcons, the policy's chosen override can replace the method's boolean result.
 * For renderIcon, the policy can cancel the method before any icon is drawn. If the policy does
 * neither, the original method runs.
 */
package com.mivefen.flashreplay.mixin.compat.voice_chat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.simple_voice_chat.ReplayVoiceChatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("voicechat")
@Pseudo
@Mixin(targets = "de.maxhenkel.voicechat.voice.client.RenderEvents", remap = false)
public class MixinVoiceChatRenderEvents {
    /**
     * The override value comes from voiceIconVisibilityOverride, and applyBooleanOverride decides
     * whether to set it as the result.
     */
    @Inject(method = "shouldShowIcons", at = @At("HEAD"), cancellable = true, require = 0)
    public void flashReplay$shouldShowIcons(CallbackInfoReturnable<Boolean> callback) {
        ReplayVoiceChatPolicy.applyBooleanOverride(
                ReplayVoiceChatPolicy.voiceIconVisibilityOverride(FlashReplay.isInReplay()),
                callback::setReturnValue);
    }

    /**
     * The graphics and texture parameters only match the target signature. The policy decides from
     * the replay flag alone whether to cancel.
     */
    @Inject(method = "renderIcon", at = @At("HEAD"), cancellable = true, require = 0)
    public void flashReplay$renderIcon(GuiGraphics guiGraphics, Identifier texture, CallbackInfo callback) {
        ReplayVoiceChatPolicy.cancelReplayVoiceHook(FlashReplay.isInReplay(), callback::cancel);
    }
}
