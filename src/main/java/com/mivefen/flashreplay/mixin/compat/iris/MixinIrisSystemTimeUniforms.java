package com.mivefen.flashreplay.mixin.compat.iris;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.ReplayCompatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shader time uniforms follow the exported frames rather than the wall clock, so animated shader
 * effects play at the export's speed however long each frame takes to render.
 */
@IfModLoaded("iris")
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.SystemTimeUniforms$Timer", remap = false)
public abstract class MixinIrisSystemTimeUniforms {
    @Inject(method = "getFrameTimeCounter", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void flashReplay$exportFrameTimeCounter(CallbackInfoReturnable<Float> callback) {
        ReplayCompatPolicy.applyFloatOverride(ReplayCompatPolicy.irisFrameTimeCounter(FlashReplay.EXPORT_JOB), callback::setReturnValue);
    }

    @Inject(method = "getLastFrameTime", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void flashReplay$exportLastFrameTime(CallbackInfoReturnable<Float> callback) {
        ReplayCompatPolicy.applyFloatOverride(ReplayCompatPolicy.irisLastFrameTime(FlashReplay.EXPORT_JOB), callback::setReturnValue);
    }
}
