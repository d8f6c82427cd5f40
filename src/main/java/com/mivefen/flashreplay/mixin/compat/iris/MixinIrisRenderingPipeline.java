/*
 * Wraps Iris's rendering pipeline so that each phase change is first checked against the shared
 * live sky override, and any phase it suppresses is replaced with NONE before Iris sees it.
 */
package com.mivefen.flashreplay.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.compat.ReplayIrisSkyOverrideRuntime;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.irisshaders.iris.pipeline.WorldRenderingPhase;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Reduce persistent Iris/Oculus sky-shader work.
 *
 * <p>The IrisRenderingPipeline.setPhase method is wrapped to suppress sky-related phases.
 */
@IfModLoaded("iris")
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class MixinIrisRenderingPipeline {

    /**
     * One override object for this mixin, obtained once when the class initialises.
     */
    @Unique
    private static final ReplayIrisSkyOverrideRuntime FLASH_REPLAY$SKY_OVERRIDE =
        ReplayIrisSkyOverrideRuntime.live();

    /** Replaces phases suppressed by the sky override with {@code NONE}. */
    @WrapMethod(method = "setPhase", require = 0, remap = false)
    private void flashReplay$suppressSkyPhases(final WorldRenderingPhase phase, final Operation<Void> original) {
        // A null phase passes through unchanged; only a non-null phase whose name the override
        // suppresses is swapped.
        if (phase == null || !FLASH_REPLAY$SKY_OVERRIDE.suppressPhaseByName(phase.name())) {
            original.call(phase);
        } else {
            original.call(WorldRenderingPhase.NONE);
        }
    }
}
