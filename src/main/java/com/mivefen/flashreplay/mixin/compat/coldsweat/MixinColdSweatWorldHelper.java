/*
 * While the given level is in replay, the target world helper's getStructureAt is answered with an
 * empty Optional before its body runs, so callers find no structure at any position. Outside
 * replay nothing changes. The mixin loads only when the coldsweat mod id is present, and require =
 * 0 plus @Pseudo keep a missing target from failing it. Bypasses are counted for a throttled log,
 * and if the check throws, the normal call goes ahead.
 */
package com.mivefen.flashreplay.mixin.compat.coldsweat;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("coldsweat")
@Pseudo
@Mixin(targets = "com.momosoftworks.coldsweat.util.world.WorldHelper",
       remap = false)
public abstract class MixinColdSweatWorldHelper {

    private static final Logger LOG =
            LoggerFactory.getLogger("flashreplay/cs-worldhelper-replay");

    private static final AtomicInteger BYPASSED = new AtomicInteger(0);

    @Inject(
            method = "getStructureAt(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Ljava/util/Optional;",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void flashReplay$shortCircuitGetStructureAtInReplay(
            Level level,
            BlockPos pos,
            CallbackInfoReturnable<Optional<Holder<Structure>>> cir
    ) {
        try {
            // Returning here leaves cir untouched, so the original structure lookup runs.
            if (!ReplayContext.isReplay(level)) return;

            int n = BYPASSED.incrementAndGet();
            // Only the first bypass and each multiple of 1000 are logged.
            if (n == 1 || n % 1000 == 0) {
                LOG.info("Short-circuited Cold Sweat getStructureAt during replay (calls bypassed so far: {})", n);
            }
            cir.setReturnValue(Optional.empty());
        } catch (Throwable t) {
            LOG.warn("Cold Sweat getStructureAt replay check failed (allowing normal call): {}", t.toString());
        }
    }
}
