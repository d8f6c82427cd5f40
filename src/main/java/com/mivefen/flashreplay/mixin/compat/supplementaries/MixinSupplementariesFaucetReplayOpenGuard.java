/*
 * Cancels Supplementaries' faucet onLevelLoad handler in one case only: it received a null level
 * while ReplayContext reports that a replay is initializing. Every other call runs unchanged. A
 * shared counter keeps the warning to the first few skips.
 */
package com.mivefen.flashreplay.mixin.compat.supplementaries;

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
 * Prevents Supplementaries from rebuilding its faucet fake-level cache while
 * Flash Replay is initializing a replay world and no level is passed in
 * because the server has no overworld yet.
 */
@IfModLoaded("supplementaries")
@Pseudo
@Mixin(
    targets = "net.mehvahdjukaar.supplementaries.common.block.faucet.FaucetBehaviorsManager",
    remap = false
)
public abstract class MixinSupplementariesFaucetReplayOpenGuard {
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/supplementaries-faucet");
    /**
     * Counts skipped calls across all threads. It only decides whether to log and is never reset.
     */
    private static final AtomicInteger SKIPPED = new AtomicInteger();

    @Inject(
        method = "onLevelLoad(Lnet/minecraft/server/level/ServerLevel;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void flashReplay$skipNullLevelDuringReplayOpen(ServerLevel level, CallbackInfo ci) {
        // Both conditions are needed to skip. A non-null level, or a null level outside replay
        // initialization, lets the original method run.
        if (level != null || !ReplayContext.isInitializing()) {
            return;
        }
        int skipped = SKIPPED.incrementAndGet();
        // Only skips 1 to 3 log a warning. From the fourth skip on, the cancel still happens but
        // silently.
        if (skipped <= 3) {
            LOG.warn("Skipping Supplementaries faucet fake-level rebuild during Flash Replay open because the current server has no overworld yet");
        }
        ci.cancel();
    }
}
