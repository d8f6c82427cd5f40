package com.mivefen.flashreplay.mixin.compat.armourers_workshop;

import com.mivefen.flashreplay.compat.armourers_workshop.ArmourersWorkshopPlayback;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h2>Flash Replay ↔ Armourer's Workshop: replay-side apply path.</h2>
 *
 * <p>Before AW's own {@code ClientWardrobeHandler.tick(…)} body runs, asks
 * {@link ArmourersWorkshopPlayback#maybeApplyCachedWardrobe(net.minecraft.world.entity.Entity)}
 * to re-apply a cached wardrobe for the entity.
 *
 * <p>The logic lives in {@link ArmourersWorkshopPlayback}; the mixin's only job is to
 * fire the call. Failures are logged once and otherwise ignored.
 */
@Pseudo
@Mixin(
        targets = "moe.plushie.armourers_workshop.core.client.other.ClientWardrobeHandler",
        remap = false
)
@IfModLoaded("armourers_workshop")
public abstract class MixinArmourersWorkshopClientWardrobeHandler {

    /**
     * The failure flag is shared by every entity tick and is never reset. After the first failure
     * is logged, later ones are dropped without a log line.
     */
    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/aw-apply");
    private static volatile boolean LOGGED_FAIL = false;

    /**
     * Runs at {@code HEAD} of AW's per-entity tick, so the cached wardrobe is applied
     * before AW's tick body.
     */
    @Inject(
            method = "tick(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private static void flashReplay$applyRecordedWardrobe(Entity entity, CallbackInfo ci) {
        // Catching Throwable keeps a replay-apply failure from escaping into AW's tick. Nothing is
        // cancelled, so AW's own tick body still runs afterwards.
        try {
            ArmourersWorkshopPlayback.maybeApplyCachedWardrobe(entity);
        } catch (Throwable t) {
            if (!LOGGED_FAIL) {
                LOG.warn("[Flash Replay] AW wardrobe replay-apply hook failed: {}", t.toString());
                LOGGED_FAIL = true;
            }
        }
    }
}
