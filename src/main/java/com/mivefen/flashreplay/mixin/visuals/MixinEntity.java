package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.exporting.ReplayExportRandomPolicy;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A glowing entity's outline takes the colour the editor set for it. While an export with reset
 * RNG runs, a new entity's random source is seeded from the export's client tick.
 */
@Mixin(Entity.class)
public abstract class MixinEntity {
	@WrapOperation(method = "<init>", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;create()Lnet/minecraft/util/RandomSource;"), require = 0)
	private RandomSource flashReplay$exportRandom(Operation<RandomSource> original) {
		return ReplayExportRandomPolicy.entityRandomSource(FlashReplay.EXPORT_JOB, original::call);
	}

	@Inject(method = "getTeamColor", at = @At("RETURN"), cancellable = true)
	private void flashReplay$outlineColor(CallbackInfoReturnable<Integer> cir) {
		Entity self = (Entity) (Object) this;
		if (self.level() != null && self.level().isClientSide()) {
			cir.setReturnValue(ReplayVisualRenderPolicy.outlineColor(EditorStateManager.getCurrent(), self.getUUID(), cir::getReturnValue));
		}
	}
}
