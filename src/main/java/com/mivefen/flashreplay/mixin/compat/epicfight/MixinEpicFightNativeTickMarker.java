/*
 * After each LivingEntityPatch preTick during an active replay, reads the patch's entity. If that
 * entity is a RemotePlayer, it stamps EpicFightNativePatchTickTracker with the entity's id and
 * tick count. That stamp lets MixinEpicFightForceTickRemote skip a patch already ticked this tick.
 * The entity comes from a field named "original", found by walking up the class hierarchy and then
 * cached.
 */
package com.mivefen.flashreplay.mixin.compat.epicfight;

import com.mivefen.flashreplay.compat.ef.EpicFightNativePatchTickTracker;
import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("epicfight")
@Pseudo
@Mixin(targets = "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", remap = false)
public abstract class MixinEpicFightNativeTickMarker {

    /**
     * Found from the first patch seen and reused for every later patch.
     */
    private static volatile Field originalField;

    @Inject(method = "preTick", at = @At("RETURN"), require = 0, remap = false)
    private void flashReplay$markNativeEpicFightTick(CallbackInfo ci) {
        if (!ReplayContext.isActive()) return;
        try {
            // Here this is the patch instance itself, which serves as the tracker key.
            flashReplay$getOriginalEntity(this)
                    .filter(RemotePlayer.class::isInstance)
                    .ifPresent(entity -> EpicFightNativePatchTickTracker.markNativeTick(
                            this,
                            entity.getId(),
                            entity.tickCount
                    ));
        } catch (Throwable ignored) {
        }
    }

    private static Optional<Entity> flashReplay$getOriginalEntity(Object patch) {
        try {
            Field field = originalField;
            if (field == null) {
                // If no class declares the field, the exception leaves the cache null and returns
                // empty, so the search repeats on every call.
                field = flashReplay$findOriginalField(patch.getClass());
                field.setAccessible(true);
                originalField = field;
            }
            Object original = field.get(patch);
            return original instanceof Entity entity ? Optional.of(entity) : Optional.empty();
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    private static Field flashReplay$findOriginalField(Class<?> type) throws NoSuchFieldException {
        Class<?> cursor = type;
        // Walks from the runtime class up toward Object, so the nearest declaration of "original"
        // wins.
        while (cursor != null) {
            try {
                return cursor.getDeclaredField("original");
            } catch (NoSuchFieldException ignored) {
                cursor = cursor.getSuperclass();
            }
        }
        throw new NoSuchFieldException("original");
    }
}
