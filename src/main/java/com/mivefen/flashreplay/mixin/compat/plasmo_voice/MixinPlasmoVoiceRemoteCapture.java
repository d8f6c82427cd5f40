package com.mivefen.flashreplay.mixin.compat.plasmo_voice;

import com.mivefen.flashreplay.compat.plasmo_voice.PlasmoVoiceRemoteCapture;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures remote Plasmo Voice speaker PCM from the shared
 * {@code BaseClientAudioSource.write(short[], long)} path and hands it to
 * {@link PlasmoVoiceRemoteCapture}.
 */
@IfModLoaded("plasmovoice")
@Pseudo
@Mixin(
    targets = "su.plo.voice.client.audio.source.BaseClientAudioSource",
    remap = false
)
public abstract class MixinPlasmoVoiceRemoteCapture {

    /**
     * HEAD runs before the source writes. sequenceNumber is not used.
     */
    @Inject(
        method = "write([SJ)V",
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private void flashReplay$captureRemoteVoice(short[] samples, long sequenceNumber, CallbackInfo ci) {
        // There is no gate or null check here. The source instance and the uncopied samples array
        // go straight to PlasmoVoiceRemoteCapture.
        try {
            PlasmoVoiceRemoteCapture.capture(this, samples);
        } catch (Throwable ignored) {
            // never propagate into PV's audio thread
        }
    }
}
