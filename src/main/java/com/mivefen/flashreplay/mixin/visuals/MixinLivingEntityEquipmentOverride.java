/*
 * Replaces what a living entity reports in an equipment slot on the client by resolving the
 * current editor state, the entity's UUID and the slot into an override item at the start of each
 * getItemBySlot call.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.EquipmentRenderOverride;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityEquipmentOverride extends Entity {

    /**
     * Needed only to satisfy Entity's constructor; extending Entity lets the injected code call
     * level() and read uuid.
     */
    protected MixinLivingEntityEquipmentOverride(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }

    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    public void flashReplay$overrideRenderedEquipmentSlot(EquipmentSlot equipmentSlot, CallbackInfoReturnable<ItemStack> returnValue) {
        // On the server the original lookup always runs unchanged.
        if (this.level().isClientSide()) {
            flashReplay$applyItemOverride(
                EquipmentRenderOverride.resolve(EditorStateManager.getCurrent(), this.uuid, equipmentSlot),
                returnValue
            );
        }
    }

    @Unique
    private static void flashReplay$applyItemOverride(ItemStack itemStack, CallbackInfoReturnable<ItemStack> returnValue) {
        // A null result means no override, so the vanilla method continues.
        if (itemStack != null) {
            // Setting a return value on this cancellable callback also skips the original method
            // body.
            returnValue.setReturnValue(itemStack);
        }
    }
}
