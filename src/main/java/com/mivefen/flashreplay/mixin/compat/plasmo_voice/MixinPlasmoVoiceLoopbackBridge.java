package com.mivefen.flashreplay.mixin.compat.plasmo_voice;

import com.mivefen.flashreplay.compat.plasmo_voice.PlasmoVoiceRecorder;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts the loopback PCM track inside Plasmo Voice's
 * {@code ClientLoopbackSource.write(short[])} and forwards each frame to
 * {@link PlasmoVoiceRecorder#captureSelfMicFrame(short[])}.
 *
 * <ul>
 *   <li>Gate via {@link PlasmoVoiceRecorder#shouldCaptureVoiceChat()}
 *       — short-circuits before any work when capture is off.</li>
 *   <li>No PCM logging.</li>
 * </ul>
 *
 * <p>The samples are only observed, not modified, so an
 * {@code @Inject(at = @At("HEAD"))} captures the input without
 * needing locals at all.</p>
 */
@IfModLoaded("plasmovoice")
@Pseudo
@Mixin(
    targets = "su.plo.voice.client.audio.source.ClientLoopbackSource",
    remap = false
)
public abstract class MixinPlasmoVoiceLoopbackBridge {

    /**
     * HEAD sees the samples before write() runs. require = 0 skips the hook if the method is
     * absent.
     */
    @Inject(
        method = "write([S)V",
        at = @At("HEAD"),
        require = 0,
        remap = false
    )
    private void flashReplay$captureLoopback(short[] samples, CallbackInfo ci) {
        // Throwable is caught so nothing escapes into PV's write() on the audio thread.
        try {
            // The gate comes first, so no copy or check happens while capture is off.
            if (!PlasmoVoiceRecorder.shouldCaptureVoiceChat()) {
                return;
            }
            // Null or empty frames are dropped, so the recorder never receives an empty array.
            if (samples == null || samples.length == 0) {
                return;
            }
            // Defensive copy so later changes to PV's buffer don't
            // affect the captured frame.
            PlasmoVoiceRecorder.captureSelfMicFrame(Arrays.copyOf(samples, samples.length));
        } catch (Throwable ignored) {
            // Never propagate into PV's audio thread — a capture bug
            // must not degrade the user's voice chat.
        }
    }
}
