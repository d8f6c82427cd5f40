package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;

import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The rain fog asks whether the camera's biome has precipitation: the editor's weather override
 * answers in its place, as it does for the rain and snow drawn (see MixinWeatherEffectRenderer).
 */
@Mixin(targets = "net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment")
public abstract class MixinAtmosphericFogEnvironment {
	@WrapOperation(method = "setupFog", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/biome/Biome;hasPrecipitation()Z"), require = 0)
	private boolean flashReplay$forcedPrecipitation(Biome biome, Operation<Boolean> original) {
		return ReplayLevelRendererPolicy.hasPrecipitation(
				ReplayLevelRendererPolicy.forcedPrecipitation(EditorStateManager.getCurrent()),
				() -> original.call(biome)
		);
	}
}
