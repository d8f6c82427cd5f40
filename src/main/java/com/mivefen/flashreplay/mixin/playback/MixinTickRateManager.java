/*
 * Adjusts vanilla tick freezing during replay playback, on both the base and the server tick-rate
 * manager. After each tick, the entity policy recomputes runGameElements from the replay status
 * and the side. Entity freeze queries go to the same policy, which is given the replay status, the
 * side, whether the entity is a replay player or the local client player, and whether that
 * player's timer is overridden. When the policy declines to override, vanilla's isEntityFrozen
 * runs unchanged.
 */
package com.mivefen.flashreplay.mixin.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.MinecraftExt;
import com.mivefen.flashreplay.playback.ReplayPlaybackEntityPolicy;
import com.mivefen.flashreplay.playback.ReplayPlayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TickRateManager.class)
public abstract class MixinTickRateManager {
	@Shadow
	protected boolean runGameElements;

	/**
	 * Set once per instance by a runtime type check, because this mixin applies to the base class
	 * and to its server subclass alike.
	 */
	@Unique
	private final boolean flashReplay$serverSideTickRateManager = ((Object) this) instanceof ServerTickRateManager;

	@Shadow
	public abstract boolean runsNormally();

	@Inject(method = "tick", at = @At("RETURN"))
	public void flashReplay$applyReplayTickFreezeAfterTick(CallbackInfo info) {
		// Injected at RETURN, so the policy receives the value vanilla computed for this tick and
		// its result replaces it.
		runGameElements = ReplayPlaybackEntityPolicy.serverRunGameElementsAfterTick(
				FlashReplay.isInReplay(),
				flashReplay$serverSideTickRateManager,
				runGameElements
		);
	}

	@Inject(method = "isEntityFrozen", at = @At("HEAD"), cancellable = true)
	public void flashReplay$resolveReplayEntityFreeze(Entity entity, CallbackInfoReturnable<Boolean> info) {
		// Reference comparison with the client's current player object.
		boolean localClientPlayer = entity == Minecraft.getInstance().player;
		// The timer-override flag is queried only when the entity is the local player; otherwise
		// the && short-circuits and the MinecraftExt cast never runs.
		ReplayPlaybackEntityPolicy.EntityFreezeDecision decision =
				ReplayPlaybackEntityPolicy.entityFrozenDuringReplay(
						FlashReplay.isInReplay(),
						flashReplay$serverSideTickRateManager,
						entity instanceof ReplayPlayer,
						localClientPlayer,
						localClientPlayer && ((MinecraftExt) Minecraft.getInstance()).flashReplay$overridingLocalPlayerTimer(),
						runsNormally()
				);
		flashReplay$applyEntityFreezeDecision(decision, info);
	}

	@Unique
	private static void flashReplay$applyEntityFreezeDecision(
			ReplayPlaybackEntityPolicy.EntityFreezeDecision decision,
			CallbackInfoReturnable<Boolean> info
	) {
		// Without an override the callback is left untouched, and vanilla's own frozen check
		// decides the result.
		if (decision.overrideVanilla()) {
			info.setReturnValue(decision.frozen());
		}
	}
}
