/*
 * Makes Iris's shaderpack properties report sky and clouds as off whenever the shared live sky
 * override suppresses those phases, by cancelling the getters at their start and supplying a fixed
 * return value. When the override does not suppress a phase, the original getter runs untouched.
 */
package com.mivefen.flashreplay.mixin.compat.iris;

import com.mivefen.flashreplay.compat.ReplayIrisSkyOverridePolicy;
import com.mivefen.flashreplay.compat.ReplayIrisSkyOverrideRuntime;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.irisshaders.iris.helpers.OptionalBoolean;
import net.irisshaders.iris.shaderpack.properties.CloudSetting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reduce persistent Iris/Oculus sky-shader work.
 *
 * <p>The {@code ShaderProperties} class handles Shader Options
 * <p>IrisRenderingPipeline.setPhase handles skipping phases of rendering
 */
@IfModLoaded("iris")
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.properties.ShaderProperties", remap = false)
public abstract class MixinIrisShaderProperties {

    /**
     * Obtained once at class initialisation from the same live() factory as the rendering-pipeline
     * mixin.
     */
    @Unique
    private static final ReplayIrisSkyOverrideRuntime FLASH_REPLAY$SKY_OVERRIDE =
        ReplayIrisSkyOverrideRuntime.live();

    /**
     * Setting a return value on a cancellable HEAD injection skips the original body; require = 0
     * tolerates a missing method.
     */
    @Inject(method = "getSky", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    @SuppressWarnings("checkstyle:ParameterName")
    private void flashReplay$forceSkyOff(
        final CallbackInfoReturnable<OptionalBoolean> callback) {
        if (FLASH_REPLAY$SKY_OVERRIDE.suppressPhase(ReplayIrisSkyOverridePolicy.IrisSkyPhase.SKY)) {
            callback.setReturnValue(OptionalBoolean.FALSE);
        }
    }

    /**
     * The CLOUDS phase controls both this getter and the distant-horizons cloud getter below, so
     * they switch off together.
     */
    @Inject(method = "getCloudSetting", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    @SuppressWarnings("checkstyle:ParameterName")
    private void flashReplay$forceCloudsOff(
        final CallbackInfoReturnable<CloudSetting> callback) {
        if (FLASH_REPLAY$SKY_OVERRIDE.suppressPhase(ReplayIrisSkyOverridePolicy.IrisSkyPhase.CLOUDS)) {
            callback.setReturnValue(CloudSetting.OFF);
        }
    }

    @Inject(method = "getDHCloudSetting", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    @SuppressWarnings("checkstyle:ParameterName")
    private void flashReplay$forceDistantCloudsOff(
        final CallbackInfoReturnable<CloudSetting> callback) {
        if (FLASH_REPLAY$SKY_OVERRIDE.suppressPhase(ReplayIrisSkyOverridePolicy.IrisSkyPhase.CLOUDS)) {
            callback.setReturnValue(CloudSetting.OFF);
        }
    }
}
