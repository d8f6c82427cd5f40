package com.mivefen.flashreplay.mixin.compat.biolith;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h2>Flash Replay ↔ Biolith: skip {@code handleWorldStarting(ServerLevel)} during replay.</h2>
 *
 * <p>Biolith's {@code BiomeCoordinator.handleWorldStarting(ServerLevel)} is cancelled when:
 * <ol>
 *   <li>{@link ReplayContext#isReplay(ServerLevel)} is true for the level, OR</li>
 *   <li>{@link ReplayContext#isInitializing()} is true.</li>
 * </ol>
 *
 * <p>The first skip is logged once. If the check itself fails, Biolith's handler runs normally.
 */
@Pseudo
@Mixin(targets = "com.terraformersmc.biolith.impl.biome.BiomeCoordinator", remap = false)
@IfModLoaded("biolith")
public abstract class MixinBiolithReplayWorldStartingSkip {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay-biolith-replay");
    /**
     * Every skip is counted, but only the first one logs, so repeated world starts do not flood
     * the log.
     */
    private static final AtomicInteger SKIPPED = new AtomicInteger(0);

    @Inject(
            method = "handleWorldStarting",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void flashReplay$skipWorldStartingDuringReplay(ServerLevel world, CallbackInfo ci) {
        // If either check throws, cancel is never reached and Biolith's handler proceeds. Unlike
        // the one-shot hooks, this warns on every failure.
        try {
            // While initializing, the call is cancelled for any level, not only ones already known
            // as replay levels.
            if (ReplayContext.isReplay(world) || ReplayContext.isInitializing()) {
                int n = SKIPPED.incrementAndGet();
                if (n == 1) {
                    LOG.info("Skipping Biolith handleWorldStarting during Flash Replay (was crashing on End biome lookup with overlapping integrated servers)");
                }
                ci.cancel();
            }
        } catch (Throwable t) {
            // Defensive — on failure, let Biolith's handler run normally.
            LOG.warn("Biolith world-starting replay skip failed (allowing normal handling): {}", t.toString());
        }
    }
}
