package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A glowing entity's outline takes the colour the editor set for it.
 */
@Mixin(Entity.class)
public abstract class MixinEntity {
	@Inject(method = "getTeamColor", at = @At("RETURN"), cancellable = true)
	private void flashReplay$outlineColor(CallbackInfoReturnable<Integer> cir) {
		Entity self = (Entity) (Object) this;
		if (self.level() != null && self.level().isClientSide()) {
			cir.setReturnValue(ReplayVisualRenderPolicy.outlineColor(EditorStateManager.getCurrent(), self.getUUID(), cir::getReturnValue));
		}
	}
}
