/*
 * Guards TharidiaThings' teleport to its character-creation dimension with three checks in order:
 * a missing server, an active replay, then a missing dimension. Any one of them cancels the
 * teleport. The two logged cases share one skip counter. Any exception during the checks falls
 * through to the original method.
 */
package com.mivefen.flashreplay.mixin.compat.tharidiathings;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips TharidiaThings' character-creation teleport when the server is missing,
 * a replay is active, or the {@code tharidiathings:character_creation} dimension
 * does not exist in the current world.
 *
 * <p>Target: {@code com.THproject.tharidia_things.character.CharacterEventHandler#teleportToCharacterDimension}.
 */
@IfModLoaded("tharidiathings")
@Pseudo
@Mixin(targets = "com.THproject.tharidia_things.character.CharacterEventHandler", remap = false)
public abstract class MixinTharidiaCharacterDimSilence {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/tharidiathings-chardim");
    /**
     * Shared by the replay branch and the missing-dimension branch, so the numbers in both log
     * lines come from one sequence. The null-server branch does not count.
     */
    private static final AtomicInteger SKIPPED = new AtomicInteger(0);

    @Inject(
        method = "teleportToCharacterDimension",
        at = @At("HEAD"),
        remap = false,
        require = 0,
        cancellable = true
    )
    private static void flashReplay$skipIfDimMissing(ServerPlayer player, CallbackInfo ci) {
        // A null player makes player.level() throw. That Throwable is caught below and the
        // teleport goes ahead.
        try {
            MinecraftServer server = player.level().getServer();
            // With no server there is nothing to check the dimension against, so the teleport is
            // cancelled without logging.
            if (server == null) {
                ci.cancel();
                return;
            }
            // The replay check comes before the dimension lookup, so during replay the teleport is
            // skipped even when the dimension exists.
            if (ReplayContext.isReplay(server)) {
                int n = SKIPPED.incrementAndGet();
                // Logs the first skip and then every hundredth, for example skips 1, 100 and 200.
                // The rest cancel silently.
                if (n == 1 || n % 100 == 0) {
                    LOG.info("Skipping teleportToCharacterDimension — replay active (skip #{})", n);
                }
                ci.cancel();
                return;
            }
            ResourceKey<Level> dimKey = ResourceKey.create(
                Registries.DIMENSION,
                Identifier.fromNamespaceAndPath("tharidiathings", "character_creation")
            );
            // getLevel returns null when the server has no level for this key, and only then does
            // this branch cancel. When the level exists the hook returns and the teleport runs.
            ServerLevel level = server.getLevel(dimKey);
            if (level == null) {
                int n = SKIPPED.incrementAndGet();
                if (n == 1 || n % 100 == 0) {
                    LOG.info("Skipping teleportToCharacterDimension — dim not in this world (skip #{})", n);
                }
                ci.cancel();
            }
        } catch (Throwable t) {
            // If anything in the lookup chain fails, let the original method proceed.
            LOG.warn("character_creation skip check failed; allowing original method: {}", t.toString());
        }
    }
}
