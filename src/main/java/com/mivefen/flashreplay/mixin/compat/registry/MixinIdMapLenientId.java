/*
 * Makes IdMap.getIdOrThrow lenient while ReplayContext says replay is active or initializing. A
 * value whose getId returns -1 is reported to ReplayRegistryLeniency and answered with ID 0. Every
 * other case falls through to the unchanged method.
 */
package com.mivefen.flashreplay.mixin.compat.registry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * IdMap.getIdOrThrow returns 0 instead of throwing during replay (or replay
 * initialization) when the value has no ID. The missing value is reported.
 */
@Mixin(net.minecraft.core.IdMap.class)
public interface MixinIdMapLenientId {

    @Inject(method = "getIdOrThrow(Ljava/lang/Object;)I",
            at = @At("HEAD"), cancellable = true, require = 0)
    private void flashReplay$lenientMissingId(Object value,
                                              org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Integer> cir) {
        // Outside replay the injector returns without touching cir, so the original method runs
        // and throws as it normally would.
        if (!com.mivefen.flashreplay.compat.ReplayContext.isActive()
                && !com.mivefen.flashreplay.compat.ReplayContext.isInitializing()) {
            return;
        }
        try {
            net.minecraft.core.IdMap self = (net.minecraft.core.IdMap) (Object) this;
            int id = self.getId(value);
            // Only -1 counts as missing. A found ID, or a RuntimeException from getId, leaves cir
            // unset so the original lookup still runs.
            if (id == -1) {
                com.mivefen.flashreplay.compat.registry.ReplayRegistryLeniency
                        .reportMissingId(value);
                cir.setReturnValue(0);
            }
        } catch (RuntimeException ignored) { /* defer to original */ }
    }
}
