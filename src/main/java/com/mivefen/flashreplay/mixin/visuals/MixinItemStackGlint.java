package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.visuals.ActorGlintSuppress;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Items show no enchantment glint while an actor whose glint the editor suppresses is extracted
 * or drawn (bracketed by {@code MixinEntityRenderDispatcher}).
 */
@Mixin(ItemStack.class)
public abstract class MixinItemStackGlint {
	@Inject(method = "hasFoil", at = @At("HEAD"), cancellable = true)
	private void flashReplay$suppressActorGlint(CallbackInfoReturnable<Boolean> cir) {
		if (ActorGlintSuppress.active()) {
			cir.setReturnValue(false);
		}
	}
}
