package com.mivefen.flashreplay.mixin.compat.tharidiathings;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Prevents TharidiaThings' ReviveLogic from hard-crashing the server tick.
 *
 * <p>{@code com.THproject.tharidia_things.event.ReviveLogic#removeEntityFallenTarget}
 * is wrapped in a try/catch so any exception it throws, such as one caused by an
 * empty fallen-target list, is swallowed instead of propagating.
 *
 * <p>The first five hits are logged, then every 200th, so the problem still
 * surfaces without flooding the log.
 */
@IfModLoaded("tharidiathings")
@Pseudo
@Mixin(targets = "com.THproject.tharidia_things.event.ReviveLogic", remap = false)
public abstract class MixinTharidiaThingsReviveLogicCrashGuard {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/tharidiathings-revive-guard");
    private static final AtomicInteger SWALLOWED = new AtomicInteger(0);

    /**
     * WrapMethod surrounds the whole original body, so an exception from any point in it reaches
     * the catch; require = 0 leaves this inert if the method is gone.
     */
    @WrapMethod(
        method = "removeEntityFallenTarget",
        remap = false,
        require = 0
    )
    private static void flashReplay$guardRemoveEntityFallenTarget(
        EntityTickEvent.Post event,
        Operation<Void> original
    ) {
        // Try the real method; if it throws, swallow the exception so the
        // server tick loop stays alive.
        try {
            // The event is passed through unchanged.
            original.call(event);
        } catch (Throwable t) {
            // Catching Throwable also swallows Errors, and the counter counts every kind alike.
            int n = SWALLOWED.incrementAndGet();
            // The logged text always names an empty fallen-target list, whatever the caught
            // exception was.
            if (n <= 5 || n % 200 == 0) {
                LOG.warn(
                    "Swallowed TharidiaThings ReviveLogic.removeEntityFallenTarget crash #{} "
                    + "(empty fallen-target list); preventing server-tick hard crash: {}",
                    n, t.toString()
                );
            }
        }
    }
}
