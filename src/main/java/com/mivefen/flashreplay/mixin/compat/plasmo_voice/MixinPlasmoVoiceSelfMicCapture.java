package com.mivefen.flashreplay.mixin.compat.plasmo_voice;

import com.mivefen.flashreplay.compat.plasmo_voice.PlasmoVoiceRecorder;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts the self-mic tap at the return of Plasmo Voice's
 * {@code VoiceClientActivation.process} and forwards each PCM frame to
 * {@link PlasmoVoiceRecorder#captureSelfMicFrame(short[])}.
 *
 * <ul>
 *   <li>Gate via {@link PlasmoVoiceRecorder#shouldCaptureVoiceChat()}
 *       — short-circuits before any work when capture is off.</li>
 *   <li>No PCM logging.</li>
 * </ul>
 *
 * <p>The return value is declared as {@code Object} because the
 * activation result type is not referenced at compile time; frames whose
 * result's {@code toString()} is {@code "NOT_ACTIVATED"} are skipped.</p>
 */
@IfModLoaded("plasmovoice")
@Pseudo
@Mixin(
    targets = "su.plo.voice.client.audio.capture.VoiceClientActivation",
    remap = false
)
public abstract class MixinPlasmoVoiceSelfMicCapture {

    /**
     * RETURN is needed so the activation result can be read from cir. The hook runs at every
     * return point of process.
     */
    @Inject(
        method = "process",
        at = @At("RETURN"),
        require = 0,
        remap = false
    )
    private void flashReplay$captureSelfMic(
        short[] samples,
        @Coerce Object inResult,  // unused — we filter via the CIR return value instead
        CallbackInfoReturnable<Object> cir
    ) {
        // The samples read here include any in-place changes process made before returning.
        try {
            if (!PlasmoVoiceRecorder.shouldCaptureVoiceChat()) {
                return;
            }
            if (samples == null || samples.length == 0) {
                return;
            }
            // Skip frames whose activation result is NOT_ACTIVATED.
            Object result = cir.getReturnValue();
            // A frame with a null result is not captured.
            if (result == null) {
                return;
            }
            // The result is matched by its toString() text, because its type is not referenced at
            // compile time.
            String resultName = result.toString();
            // Only NOT_ACTIVATED is skipped. Any other result, including unrecognised ones, is
            // captured.
            if ("NOT_ACTIVATED".equals(resultName)) {
                return;
            }
            // Defensive copy so later changes to PV's buffer don't
            // affect the captured frame.
            PlasmoVoiceRecorder.captureSelfMicFrame(
                Arrays.copyOf(samples, samples.length)
            );
        } catch (Throwable ignored) {
            // Never propagate into PV's processed-PCM callback.
        }
    }
}
