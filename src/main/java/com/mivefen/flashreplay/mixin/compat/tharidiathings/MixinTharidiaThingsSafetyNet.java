/*
 * Hooks TharidiaThings' onPlayerLoggedOut just before it calls MinecraftServer.halt. When
 * ReplayContext.isActive reports a replay, the hook cancels the rest of the handler. Every skip is
 * logged with a running count. A failed check lets the halt go ahead.
 */
package com.mivefen.flashreplay.mixin.compat.tharidiathings;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels TharidiaThings' singleplayer safety-net halt during replay.
 *
 * <p>The {@code MinecraftServer.halt} call inside {@code onPlayerLoggedOut} is
 * skipped while a replay is active; otherwise the halt runs as normal.
 */
@IfModLoaded("tharidiathings")
@Pseudo
@Mixin(targets = "com.THproject.tharidia_things.TharidiaThings", remap = false)
public abstract class MixinTharidiaThingsSafetyNet {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/tharidiathings-safety");
    private static final AtomicInteger SKIPPED = new AtomicInteger(0);

    /**
     * Injecting at the INVOKE of halt places the hook right before that call. Cancelling returns
     * from onPlayerLoggedOut at that point, so the halt and anything after it in the handler are
     * skipped.
     */
    @Inject(
        method = "onPlayerLoggedOut",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/MinecraftServer;halt(Z)V"
        ),
        cancellable = true,
        remap = false,
        require = 0
    )
    private void flashReplay$skipSingleplayerHaltDuringReplay(
        PlayerEvent.PlayerLoggedOutEvent event,
        CallbackInfo ci
    ) {
        try {
            // Only ReplayContext.isActive is consulted here; the event's player and server are not
            // checked.
            if (!ReplayContext.isActive()) return;
            int n = SKIPPED.incrementAndGet();
            // Unlike the other skips in this package, this one logs on every occurrence.
            LOG.info("Skipping TharidiaThings singleplayer safety net halt during replay (skip #{})", n);
            ci.cancel();
        } catch (Throwable t) {
            LOG.warn("Safety-net skip check failed (allowing normal halt): {}", t.toString());
        }
    }
}
