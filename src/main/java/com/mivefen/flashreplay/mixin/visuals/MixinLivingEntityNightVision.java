/*
 * Makes client-side living entities answer the night vision query with the editor's override,
 * while the server keeps the real effect state.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The editor's night vision override: client-side entities report the effect, so the renderer
 * brightens the view.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityNightVision {
	/**
	 * Built once and compared by identifier with each queried effect holder.
	 */
	@Unique
	private static final Identifier flashReplay$NIGHT_VISION = Identifier.withDefaultNamespace("night_vision");

	/**
	 * At RETURN the game's own answer already exists, and the policy receives it as a supplier to
	 * fall back on.
	 */
	@Inject(method = "hasEffect", at = @At("RETURN"), cancellable = true)
	private void flashReplay$nightVision(Holder<MobEffect> effect, CallbackInfoReturnable<Boolean> cir) {
		// Server-side entities keep their real effects untouched.
		if (!((LivingEntity) (Object) this).level().isClientSide()) {
			return;
		}
		// The result is replaced on every client call, including for other effects; the policy is
		// told whether this query was for night vision.
		cir.setReturnValue(ReplayVisualRenderPolicy.nightVisionEffect(
				effect.is(flashReplay$NIGHT_VISION),
				EditorStateManager.getCurrent(),
				cir::getReturnValue
		));
	}
}
