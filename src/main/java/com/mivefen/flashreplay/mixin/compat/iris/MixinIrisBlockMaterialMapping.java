package com.mivefen.flashreplay.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Stops a malformed shaderpack {@code block.properties} from crashing the client.
 *
 * <p>Iris / Oculus parse a shaderpack's {@code block.properties} into a block-state-to-material
 * map in {@code BlockMaterialMapping}. An exception thrown while mapping one entry would otherwise
 * propagate out of the whole map build.
 *
 * <p>This mixin wraps the per-entry lambda inside {@code BlockMaterialMapping.createBlockStateIdMap}
 * and swallows the failure for that one entry, so every other valid entry still gets its material and the
 * map builds successfully. It does <b>not</b> patch Iris to repair the entry; it only skips it.
 *
 * <p>Gated to Iris via {@link IfModLoaded}, with {@code @Pseudo} + {@code require = 0} so the mixin is
 * harmless in runs without Iris installed.
 */
@IfModLoaded("iris")
@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.materialmap.BlockMaterialMapping", remap = false)
public abstract class MixinIrisBlockMaterialMapping {

    /**
     * Wraps the per-entry lambda of {@code createBlockStateIdMap} ({@code lambda$createBlockStateIdMap$0}).
     * A malformed entry throws only out of THIS entry's iteration, so we contain it here and the remaining
     * entries still map.
     */
    @WrapMethod(
        method = "lambda$createBlockStateIdMap$0",
        require = 0,
        remap = false)
    private static void flashReplay$tolerateMalformedBlockEntry(
        final it.unimi.dsi.fastutil.objects.Object2IntMap<net.minecraft.world.level.block.state.BlockState> idMap,
        final Integer renderId,
        final java.util.List<?> entries,
        final Operation<Void> original) {
        // Only Exception is caught, so Errors still propagate out of the map build.
        try {
            original.call(idMap, renderId, entries);
        } catch (final Exception e) {
            // One malformed block.properties entry must not abort all material mapping; surface it
            // rate-limited instead of spamming every map rebuild.
            if (com.mivefen.flashreplay.util.RateLimitedLog.shouldLog(
                    "flashreplay.iris.bad-block-entry")) {
                // Gated by a fixed key, so a bad pack rebuilt many times warns only as often as
                // RateLimitedLog allows.
                com.mivefen.flashreplay.FlashReplay.LOGGER.warn(
                    "Flash Replay: skipped a malformed shaderpack block.properties entry (render id {}) "
                        + "to avoid an oculus crash: {}",
                    renderId,
                    e.toString());
            }
        }
    }

    /**
     * Belt-and-braces: if the map build ever throws for some OTHER reason, the exception still must
     * not escape. Substitute an empty map so the pack keeps rendering and only loses its per-block
     * material overrides.
     */
    @WrapMethod(method = "createBlockStateIdMap", require = 0, remap = false)
    private static it.unimi.dsi.fastutil.objects.Object2IntMap<net.minecraft.world.level.block.state.BlockState>
        flashReplay$guardBlockStateIdMap(
            final it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap<?> blockEntries,
            final it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap<?> tagEntries,
            final Operation<it.unimi.dsi.fastutil.objects.Object2IntMap<net.minecraft.world.level.block.state.BlockState>> original) {
        // Outer guard for throws the per-entry wrap does not catch. That includes failures outside
        // the lambda, or a lambda wrap that matched nothing under require = 0.
        try {
            return original.call(blockEntries, tagEntries);
        } catch (final Exception e) {
            // Not rate-limited: every failed build logs.
            com.mivefen.flashreplay.FlashReplay.LOGGER.warn(
                "Flash Replay: oculus block-material map build failed on a malformed shaderpack; shaders "
                    + "continue without per-block material overrides: {}",
                e.toString());
            // An empty map means no block state gets a per-block material override. A new map is
            // returned on each failure.
            return new it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap<>();
        }
    }
}
