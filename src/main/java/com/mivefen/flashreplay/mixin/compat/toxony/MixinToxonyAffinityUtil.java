/*
 * Cuts short two static affinity-map methods of Toxony's AffinityUtil when they are called for a
 * replay level, before their bodies run. The getter then returns an empty map and the compute
 * method returns null. If the replay check itself throws, both methods take the same path as on a
 * replay level. For any other level, both methods run as usual.
 */
package com.mivefen.flashreplay.mixin.compat.toxony;

import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.util.Collections;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@IfModLoaded("toxony")
@Pseudo
@Mixin(targets = "xyz.yfrostyf.toxony.api.util.AffinityUtil", remap = false)
public abstract class MixinToxonyAffinityUtil {
	private static final Logger LOG = LoggerFactory.getLogger("flashreplay/toxony");

	/**
	 * Returns an empty affinity map on the ReplayServer, or when the replay check itself fails.
	 */
	@Inject(method = "getIngredientAffinityMap", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void flashReplay$safeMapForReplay(Level level, CallbackInfoReturnable<Map<?, ?>> cir) {
		try {
			// For a non-replay level no value is set, so the original method body runs.
			if (ReplayContext.isReplay(level)) {
				LOG.info("[Flash Replay] Toxony AffinityUtil.getIngredientAffinityMap: ReplayServer detected, returning empty map");
				cir.setReturnValue(Collections.emptyMap());
			}
		} catch (Throwable t) {
			cir.setReturnValue(Collections.emptyMap());
		}
	}

	/**
	 * Skips computing the affinity map on the ReplayServer, or when the replay check itself fails.
	 */
	@Inject(method = "computeIngredientAffinityMap", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private static void flashReplay$safeComputeForReplay(ServerLevel level, CallbackInfoReturnable<Object> cir) {
		try {
			if (ReplayContext.isReplay(level)) {
				LOG.info("[Flash Replay] Toxony AffinityUtil.computeIngredientAffinityMap: ReplayServer detected, skipping");
				// Setting a return value cancels the method, so callers receive null and no map is
				// computed.
				cir.setReturnValue(null);
			}
		} catch (Throwable t) {
			cir.setReturnValue(null);
		}
	}
}
