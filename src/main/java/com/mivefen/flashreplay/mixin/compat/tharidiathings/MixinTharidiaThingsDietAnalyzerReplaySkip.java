/*
 * Makes TharidiaThings' diet analyzer return DietProfile.EMPTY instead of analyzing items while a
 * replay is detected. The head hook reads the analyzer's own static currentServer through @Shadow.
 * When a replay check passes, it returns the value from flashReplay$getEmptyDietProfile. That
 * method looks EMPTY up by reflection and caches either the result or the failure in two volatile
 * statics.
 */
package com.mivefen.flashreplay.mixin.compat.tharidiathings;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("tharidiathings")
@Pseudo
@Mixin(targets = "com.THproject.tharidia_things.diet.RecipeNutrientAnalyzer", remap = false)
public abstract class MixinTharidiaThingsDietAnalyzerReplaySkip {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/tharidiathings-diet");
    private static final AtomicInteger SKIPPED = new AtomicInteger(0);

    /**
     * Shadows the target's static server field, so the replay check uses the server the analyzer
     * itself holds. It may be null, in which case only isActive can trigger the skip.
     */
    @Shadow
    private static volatile MinecraftServer currentServer;

    /**
     * Cached EMPTY profile, typed as Object so this class needs no compile-time reference to
     * DietProfile.
     */
    @Unique
    private static volatile Object flashReplay$emptyDietProfile;

    /**
     * Set after a failed lookup and never cleared, so reflection is not retried and analysis stays
     * normal from then on.
     */
    @Unique
    private static volatile boolean flashReplay$emptyLookupFailed;

    @Inject(
        method = "analyze(Lnet/minecraft/world/item/Item;Lcom/THproject/tharidia_things/diet/DietSystemSettings;)Lcom/THproject/tharidia_things/diet/DietProfile;",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private static void flashReplay$skipAnalyzeDuringReplay(
        Item item,
        @Coerce Object settings,
        CallbackInfoReturnable<Object> cir
    ) {
        try {
            if (!ReplayContext.isReplay(currentServer) && !ReplayContext.isActive()) return;

            Object emptyProfile = flashReplay$getEmptyDietProfile();
            // Without an EMPTY profile there is nothing valid to return, so the original analysis
            // runs.
            if (emptyProfile == null) return;

            int n = SKIPPED.incrementAndGet();
            if (n == 1) {
                LOG.info("Skipping TharidiaThings diet nutrient analysis during Flash Replay; further analyze calls will stay silent");
            }
            // Setting the return value cancels the call, so the original analyze body does not run
            // for this item.
            cir.setReturnValue(emptyProfile);
        } catch (Throwable t) {
            LOG.warn("Diet analyzer replay skip failed (allowing normal analysis): {}", t.toString());
        }
    }

    // Resolves DietProfile.EMPTY reflectively and caches it; a failed lookup disables the skip.
    @Unique
    private static Object flashReplay$getEmptyDietProfile() {
        if (flashReplay$emptyLookupFailed) return null;

        Object cached = flashReplay$emptyDietProfile;
        // Two threads may both miss the cache and both resolve EMPTY. Each stores the value read
        // from the same static field.
        if (cached != null) return cached;

        try {
            // initialize = false only loads DietProfile. Reading its static field below triggers
            // class initialization.
            Class<?> profileClass = Class.forName(
                "com.THproject.tharidia_things.diet.DietProfile",
                false,
                MixinTharidiaThingsDietAnalyzerReplaySkip.class.getClassLoader()
            );
            // get(null) reads a public static field. A missing, non-public or non-static field
            // throws and lands in the catch.
            Object empty = profileClass.getField("EMPTY").get(null);
            flashReplay$emptyDietProfile = empty;
            return empty;
        } catch (Throwable t) {
            flashReplay$emptyLookupFailed = true;
            LOG.warn("Could not resolve DietProfile.EMPTY; allowing normal diet analysis: {}", t.toString());
            return null;
        }
    }
}
