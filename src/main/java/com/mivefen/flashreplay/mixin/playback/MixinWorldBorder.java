package com.mivefen.flashreplay.mixin.playback;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.playback.ReplayClientSideEffects;

import net.minecraft.world.level.border.WorldBorder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * During a replay the client's world border lerps on the replay's visual clock: it takes the start
 * the replay server sent ahead of the lerp, and measures the lerp with the same clock.
 */
@Mixin(WorldBorder.class)
public abstract class MixinWorldBorder {
	@ModifyVariable(method = "lerpSizeBetween", at = @At("HEAD"), argsOnly = true, ordinal = 1)
	private long flashReplay$lerpStartMillis(long startMillis) {
		return ReplayClientSideEffects.worldBorderLerpStartMillis(startMillis);
	}

	@WrapOperation(method = {"getSize", "getLerpRemainingTime"},
			at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Util;getMillis()J"),
			require = 0)
	private long flashReplay$lerpMillis(Operation<Long> original) {
		return ReplayClientSideEffects.worldBorderMillis(original::call);
	}
}
