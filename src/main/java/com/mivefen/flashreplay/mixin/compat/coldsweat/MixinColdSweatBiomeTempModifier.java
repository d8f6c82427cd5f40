/*
 * While a replay is active for the given entity, this hook stops the target biome temperature
 * modifier's calculate method at its head and returns an identity function, so the modifier leaves
 * any temperature it is applied to unchanged. Outside replay the original method runs. The mixin
 * applies only when the coldsweat mod id is loaded, and require = 0 with @Pseudo let it load even
 * if the target class or method is absent. If the replay check throws, the error is logged and the
 * original calculation runs.
 */
package com.mivefen.flashreplay.mixin.compat.coldsweat;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("coldsweat")
@Pseudo
@Mixin(targets = "com.momosoftworks.coldsweat.api.temperature.modifier.BiomeTempModifier",
       remap = false)
public abstract class MixinColdSweatBiomeTempModifier {

    private static final Logger LOG =
            LoggerFactory.getLogger("flashreplay/cs-biome-replay");

    /**
     * This static counter is shared by every call, and it only grows. Its value drives the
     * throttled log below.
     */
    private static final AtomicInteger BYPASSED = new AtomicInteger(0);

    @SuppressWarnings("unchecked")
    private static final Function<Double, Double> IDENTITY = (Function<Double, Double>) (Object) Function.identity();

    @Inject(
            method = "calculate(Lnet/minecraft/world/entity/LivingEntity;Lcom/momosoftworks/coldsweat/api/util/Temperature$Trait;)Ljava/util/function/Function;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void flashReplay$shortCircuitBiomeTempInReplay(
            LivingEntity entity,
            @Coerce Object trait,
            CallbackInfoReturnable<Function<Double, Double>> cir
    ) {
        try {
            if (ReplayContext.isReplay(entity)) {
                int n = BYPASSED.incrementAndGet();
                // Only the first bypass and then every thousandth are logged (counts 1, 1000, 2000
                // and so on). This keeps a frequently called method from flooding the log.
                if (n == 1 || n % 1000 == 0) {
                    LOG.info("Short-circuited Cold Sweat BiomeTempModifier during replay (calls bypassed so far: {})", n);
                }
                cir.setReturnValue(IDENTITY);
            }
        } catch (Throwable t) {
            LOG.warn("Cold Sweat biome replay check failed (allowing normal call): {}", t.toString());
        }
    }
}
