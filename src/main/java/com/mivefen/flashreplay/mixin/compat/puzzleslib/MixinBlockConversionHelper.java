package com.mivefen.flashreplay.mixin.compat.puzzleslib;

import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.core.registries.BuiltInRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

/**
 * Replaces fuzs.puzzleslib.api.block.v1.BlockConversionHelper.copyBoundTags:
 * binds the source's tags to an untagged target, or merges both tag sets when
 * they differ. The original method never runs.
 *
 * Applied conditionally — only when PuzzlesLib is in the modpack.
 */
@IfModLoaded("puzzleslib")
@Pseudo
@Mixin(targets = "fuzs.puzzleslib.api.block.v1.BlockConversionHelper", remap = false)
public abstract class MixinBlockConversionHelper {

    /**
     * Cancels at HEAD, so the original copyBoundTags never runs on any path. require = 0 lets the
     * mixin apply even when the target method is absent.
     */
    @Inject(method = "copyBoundTags", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void flashReplay$safeCopyTags(net.minecraft.world.level.block.Block source,
                                                  net.minecraft.world.level.block.Block target,
                                                  org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        try {
            // Both casts assume wrapAsHolder returns a Holder.Reference. Any other holder type
            // throws ClassCastException, which the catch below handles.
            net.minecraft.core.Holder.Reference<net.minecraft.world.level.block.Block> sourceHolder =
                    (net.minecraft.core.Holder.Reference<net.minecraft.world.level.block.Block>)
                            BuiltInRegistries.BLOCK.wrapAsHolder(source);
            net.minecraft.core.Holder.Reference<net.minecraft.world.level.block.Block> targetHolder =
                    (net.minecraft.core.Holder.Reference<net.minecraft.world.level.block.Block>)
                            BuiltInRegistries.BLOCK.wrapAsHolder(target);
            java.util.Set<?> sourceTags = sourceHolder.tags().collect(
                    java.util.stream.Collectors.toSet());
            java.util.Set<?> targetTags = targetHolder.tags().collect(
                    java.util.stream.Collectors.toSet());
            // bindTags is not public on Holder.Reference, so it is reached via reflection.
            java.lang.reflect.Method bindTags = net.minecraft.core.Holder.Reference.class
                    .getDeclaredMethod("bindTags", java.util.Collection.class);
            // If reflection fails here, or in getDeclaredMethod above, control goes to the catch,
            // which still cancels the original.
            bindTags.setAccessible(true);
            // When the tag sets are equal and non-empty, nothing is bound and the call is simply
            // cancelled.
            if (targetTags.isEmpty()) {
                // Empty target: just bind source's tags.
                bindTags.invoke(targetHolder, sourceTags);
            } else if (!sourceTags.equals(targetTags)) {
                // Both have tags but they differ. Bind the union of both sets.
                java.util.HashSet<Object> merged = new java.util.HashSet<>(targetTags);
                // Example: a target with 3 tags and a source with 2 tags, 1 of them shared, gives
                // 4 merged tags. The log then reads "2+3 = 4 total".
                merged.addAll(sourceTags);
                bindTags.invoke(targetHolder, merged);
                org.slf4j.LoggerFactory.getLogger("flashreplay/puzzleslib-blockconversion")
                        .info("BlockConversionHelper tag mismatch on {}: merged source+target tags ({}+{} = {} total)",
                                targetHolder.key(), sourceTags.size(), targetTags.size(), merged.size());
            }
            ci.cancel();
        } catch (Throwable t) {
            // Only the message is logged, not the stack trace.
            org.slf4j.LoggerFactory.getLogger("flashreplay/puzzleslib-blockconversion")
                    .warn("BlockConversionHelper unexpected failure (suppressed): {}", t.getMessage());
            // Cancel even on failure so the original method does not run.
            ci.cancel();
        }
    }
}
