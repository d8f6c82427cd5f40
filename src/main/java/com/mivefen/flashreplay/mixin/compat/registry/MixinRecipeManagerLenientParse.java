/*
 * While replay is active or initializing, every Codec.parse call in RecipeManager.apply goes
 * through a wrapper that turns a thrown runtime exception into a DataResult error. That recipe is
 * then dropped instead of aborting apply. Outside replay the call passes straight through. One
 * static counter tracks drops across all apply runs and throttles the log output.
 */
package com.mivefen.flashreplay.mixin.compat.registry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * During replay, redirect every codec.parse call inside RecipeManager.apply to a
 * lenient wrapper that surfaces a DataResult error instead of throwing, so a
 * recipe that fails to parse is dropped.
 */
@Mixin(net.minecraft.world.item.crafting.RecipeManager.class)
public abstract class MixinRecipeManagerLenientParse {

    private static final org.slf4j.Logger LOG =
            org.slf4j.LoggerFactory.getLogger("flashreplay/recipe-lenient");
    /**
     * Static and never reset, so it counts drops over every apply run in the process, and the
     * atomic increment keeps the count consistent if apply runs on more than one thread.
     */
    private static final java.util.concurrent.atomic.AtomicInteger DROPPED =
            new java.util.concurrent.atomic.AtomicInteger(0);

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Redirect(
            method = "apply(Ljava/util/Map;Lnet/minecraft/server/packs/resources/ResourceManager;"
                    + "Lnet/minecraft/util/profiling/ProfilerFiller;)V",
            at = @At(value = "INVOKE",
                     target = "Lcom/mojang/serialization/Codec;parse("
                             + "Lcom/mojang/serialization/DynamicOps;"
                             + "Ljava/lang/Object;)Lcom/mojang/serialization/DataResult;"),
            require = 0)
    private com.mojang.serialization.DataResult flashReplay$lenientRecipeParse(
            com.mojang.serialization.Codec codec,
            com.mojang.serialization.DynamicOps ops,
            Object input) {
        if (!com.mivefen.flashreplay.compat.ReplayContext.isActive()
                && !com.mivefen.flashreplay.compat.ReplayContext.isInitializing()) {
            return codec.parse(ops, input);
        }
        try {
            return codec.parse(ops, input);
        } catch (ClassCastException e) {
            int dropped = DROPPED.incrementAndGet();
            // Logs only the 1st drop and then every 100th. For example, drops 1, 100 and 200 are
            // logged, while drops 2 through 99 stay silent.
            if (dropped == 1 || dropped % 100 == 0) {
                LOG.info("Dropped a replay recipe whose codec.parse threw "
                        + "ClassCastException (likely an item from an uninstalled mod); "
                        + "total dropped so far: {}", dropped);
            }
            // The message is held in a local so the error supplier lambda can capture it. The
            // returned error result takes the place of the parse result that apply inspects.
            String msg = "flashreplay: recipe codec.parse threw ClassCastException "
                    + "(likely missing item from uninstalled mod): " + e.getMessage();
            return com.mojang.serialization.DataResult.error(() -> msg);
        } catch (RuntimeException e) {
            int dropped = DROPPED.incrementAndGet();
            if (dropped == 1 || dropped % 100 == 0) {
                LOG.info("Dropped a replay recipe whose codec.parse threw {}; "
                        + "total dropped so far: {}", e.getClass().getSimpleName(), dropped);
            }
            String msg = "flashreplay: recipe codec.parse threw "
                    + e.getClass().getSimpleName() + ": " + e.getMessage();
            return com.mojang.serialization.DataResult.error(() -> msg);
        }
    }
}
