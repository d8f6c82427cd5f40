/*
 * Hooks the start of Scoreboard.addObjective so that, before vanilla registers a new objective,
 * the replay hook policy is handed the scoreboard's live objective map, the requested name and the
 * scoreboard's own removal method. The policy can then remove an objective already stored under
 * that name before vanilla runs.
 */
package com.mivefen.flashreplay.mixin.playback;

import com.mivefen.flashreplay.playback.ReplayPlaybackHookPolicy;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Scoreboard.class)
public abstract class MixinScoreboard {
	/**
	 * Shadowed live name-to-objective map of this scoreboard. Its reference is passed directly to
	 * the policy, so the policy sees the current entries.
	 */
	@Shadow
	@Final
	private Object2ObjectMap<String, Objective> objectivesByName;

	@Shadow
	public abstract void removeObjective(Objective objective);

	@Inject(method = "addObjective", at = @At("HEAD"))
	public void flashReplay$replaceExistingObjectiveDuringReplay(
			String objectiveName,
			ObjectiveCriteria criteria,
			Component displayName,
			ObjectiveCriteria.RenderType renderType,
			boolean flag,
			NumberFormat numberFormat,
			CallbackInfoReturnable<Objective> info
	) {
		// Runs at HEAD, so anything the policy removes is gone before vanilla's addObjective body
		// sees the name.
		flashReplay$replaceObjectiveIfRecordedAgain(objectiveName);
	}

	@Unique
	private void flashReplay$replaceObjectiveIfRecordedAgain(String objectiveName) {
		// The method reference lets the policy remove through vanilla's removeObjective instead of
		// editing the map directly.
		ReplayPlaybackHookPolicy.removeExistingReplayObjective(objectivesByName, objectiveName, this::removeObjective);
	}
}
