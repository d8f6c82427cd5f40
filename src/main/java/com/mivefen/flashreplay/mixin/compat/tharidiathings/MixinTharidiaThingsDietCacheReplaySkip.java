/*
 * Stops TharidiaThings' DietProfileCache from starting its asynchronous calculation while a replay
 * is detected, and returns an already completed future instead. The check uses the server passed
 * to calculateAsync, or ReplayContext.isActive. The first skip is logged once.
 */
package com.mivefen.flashreplay.mixin.compat.tharidiathings;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("tharidiathings")
@Pseudo
@Mixin(targets = "com.THproject.tharidia_things.diet.DietProfileCache", remap = false)
public abstract class MixinTharidiaThingsDietCacheReplaySkip {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/tharidiathings-diet");
    /**
     * This counter is separate from the analyzer mixin's, though both use the same logger name.
     * Each logs its own first skip.
     */
    private static final AtomicInteger SKIPPED = new AtomicInteger(0);

    @Inject(
        method = "calculateAsync(Lnet/minecraft/server/MinecraftServer;Lcom/THproject/tharidia_things/diet/DietSystemSettings;)Ljava/util/concurrent/CompletableFuture;",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void flashReplay$skipCacheCalculationDuringReplay(
        MinecraftServer server,
        @Coerce Object settings,
        CallbackInfoReturnable<CompletableFuture<Void>> cir
    ) {
        try {
            if (!ReplayContext.isReplay(server) && !ReplayContext.isActive()) return;

            int n = SKIPPED.incrementAndGet();
            if (n == 1) {
                LOG.info("Skipping TharidiaThings diet background cache calculation during Flash Replay");
            }
            // Returning a future already completed with null lets callers wait on or chain from it
            // at once. Setting it also cancels the original calculation.
            cir.setReturnValue(CompletableFuture.completedFuture(null));
        } catch (Throwable t) {
            // If the checks throw before a return value is set, calculateAsync runs normally.
            LOG.warn("Diet cache replay skip failed (allowing normal calculation): {}", t.toString());
        }
    }
}
