/*
 * Rewrites the return value of Bobby's view-distance overwrite getter through a compat policy that
 * is told whether a replay is running. The mixin is pseudo and conditioned on the bobby mod being
 * loaded, and require = 0 lets a missing method pass without failing the load.
 */
package com.mivefen.flashreplay.mixin.compat.bobby;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.ReplayCompatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * During a replay Bobby's view-distance overwrite is off, so the replay shows the view distance
 * it was recorded with.
 */
@Pseudo
@Mixin(targets = "de.johni0702.minecraft.bobby.BobbyConfig", remap = false)
@IfModLoaded("bobby")
public class MixinBobbyConfig {
    /**
     * At RETURN, Bobby computes its own value first, and the handler then replaces it.
     */
    @Inject(method = "getViewDistanceOverwrite", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void flashReplay$noOverwriteInReplay(CallbackInfoReturnable<Integer> cir) {
        // Bobby's value is passed as a supplier, so the policy can hand it back unchanged outside
        // a replay.
        cir.setReturnValue(ReplayCompatPolicy.bobbyViewDistanceOverwrite(FlashReplay.isInReplay(), cir::getReturnValue));
    }
}
