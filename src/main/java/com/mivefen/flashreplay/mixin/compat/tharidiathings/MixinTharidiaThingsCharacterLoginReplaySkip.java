/*
 * Cancels TharidiaThings' teleportToCharacterDimension whenever either replay check passes:
 * ReplayContext.isReplay for the player's server, or ReplayContext.isActive. Outside replay the
 * hook returns at once, and the method runs normally.
 */
package com.mivefen.flashreplay.mixin.compat.tharidiathings;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips {@code CharacterEventHandler.teleportToCharacterDimension} entirely during replay.
 */
@IfModLoaded("tharidiathings")
@Pseudo
@Mixin(targets = "com.THproject.tharidia_things.character.CharacterEventHandler", remap = false)
public abstract class MixinTharidiaThingsCharacterLoginReplaySkip {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/tharidiathings-character");
    private static final AtomicInteger SKIPPED = new AtomicInteger(0);

    @Inject(
        method = "teleportToCharacterDimension(Lnet/minecraft/server/level/ServerPlayer;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0
    )
    private static void flashReplay$skipCharacterTeleportDuringReplay(
        ServerPlayer serverPlayer,
        CallbackInfo ci
    ) {
        try {
            // A null player gives a null server rather than an exception. That null is passed to
            // isReplay, and isActive can still trigger the skip.
            Object server = (serverPlayer == null) ? null : serverPlayer.level().getServer();

            // Only skip during replay — normal players still get their character teleport.
            if (!ReplayContext.isReplay(server) && !ReplayContext.isActive()) return;

            // The counter only gates logging. The message appears once, on the first skip, and
            // later skips cancel silently.
            int n = SKIPPED.incrementAndGet();
            if (n == 1) {
                LOG.info("Skipping TharidiaThings character-creation teleport during Flash Replay "
                    + "(was crashing on worldborder reflection during fake-player spawn)");
            }
            ci.cancel();

        } catch (Throwable t) {
            // If the checks throw before ci.cancel() is reached, the callback stays uncancelled
            // and the teleport proceeds.
            LOG.warn("character-teleport replay skip failed (allowing normal teleport): {}", t.toString());
        }
    }
}
