/*
 * At the return of vanilla's precipitation lookup, hands the editor's forced weather and the
 * original result to the replay renderer policy and returns whatever the policy picks.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The editor's weather override decides whether rain or snow falls, wherever the camera is.
 */
@Mixin(targets = "net.minecraft.client.renderer.WeatherEffectRenderer")
public abstract class MixinWeatherEffectRenderer {
	@Inject(method = "getPrecipitationAt", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$forcedPrecipitation(CallbackInfoReturnable<Biome.Precipitation> cir) {
		// The original value is passed as a supplier rather than read here, and require = 0 lets
		// the game run on even if this target method is not found.
		cir.setReturnValue(ReplayLevelRendererPolicy.precipitationAt(
				ReplayLevelRendererPolicy.forcedPrecipitation(EditorStateManager.getCurrent()),
				cir::getReturnValue
		));
	}
}
