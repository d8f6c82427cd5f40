/*
 * Applies to every Player, but gates flight speed and travel on the instance being the
 * LocalPlayer, while names, team affixes and model parts are looked up by UUID in the current
 * EditorState on each call. Flight speed is changed through the return value. Travel wraps the
 * inner LivingEntity.travel call, so ReplayMovementPolicy can run it with adjusted input or leave
 * it to the plain call. Display names pass vanilla's team formatting as a supplier, so the policy
 * can fall back to it.
 */
package com.mivefen.flashreplay.mixin.movement;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.movement.ReplayMovementPolicy;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The editor camera (the local player in a replay) flies with the configured enhanced flight, and
 * players show the names, team affixes and skin parts the editor gives them.
 */
@Mixin(Player.class)
public abstract class MixinPlayer {
	/**
	 * Called from the travel wrapper, this still runs through the return hook below, so the speed
	 * handed to the travel policy already carries the flight speed override.
	 */
	@Shadow
	protected abstract float getFlyingSpeed();

	@Inject(method = "getFlyingSpeed", at = @At("RETURN"), cancellable = true)
	private void flashReplay$enhancedFlightSpeed(CallbackInfoReturnable<Float> cir) {
		// The cast through Object is needed because the mixin class is not a Player subtype at
		// compile time. Only the local player gets the speed override.
		if ((Object) this instanceof LocalPlayer player) {
			ReplayMovementPolicy.applyFlightSpeedOverride(FlashReplay.isInReplay(), player, FlashReplay.getConfig(), cir::setReturnValue);
		}
	}

	/**
	 * Enhanced flight runs the vanilla travel itself with its adjusted input, in place of the
	 * plain call.
	 */
	@WrapOperation(method = "travel", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;travel(Lnet/minecraft/world/phys/Vec3;)V"), require = 0)
	private void flashReplay$enhancedFlightTravel(Player self, Vec3 input, Operation<Void> original) {
		// Any player other than the local one always takes the plain travel.
		if (!((Object) this instanceof LocalPlayer player)) {
			original.call(self, input);
			return;
		}
		// A one-element array lets the lambda record that the policy took over, since a lambda
		// cannot assign a local variable.
		boolean[] replaced = {false};
		// Only the second callback sets replaced. Running the adjusted travel through the first
		// callback does not set it by itself.
		ReplayMovementPolicy.applyTravelOverride(
				FlashReplay.isInReplay(),
				player,
				FlashReplay.getConfig(),
				input,
				getFlyingSpeed(),
				adjusted -> original.call(self, adjusted),
				() -> replaced[0] = true
		);
		// If the policy did not mark the travel as replaced, vanilla travels once with the
		// untouched input.
		if (!replaced[0]) {
			original.call(self, input);
		}
	}

	@Inject(method = "getName", at = @At("RETURN"), cancellable = true)
	private void flashReplay$remoteNameOverride(CallbackInfoReturnable<Component> cir) {
		Player self = (Player) (Object) this;
		// The remote-player flag, editor state and UUID go to the policy. A present name replaces
		// vanilla's Component with an unstyled literal.
		ReplayMovementPolicy.remoteNameOverride(self instanceof RemotePlayer, EditorStateManager.getCurrent(), self.getUUID())
				.ifPresent(name -> cir.setReturnValue(Component.literal(name)));
	}

	/**
	 * The team prefix or suffix the editor hides for a player is left out of the display name.
	 */
	@WrapOperation(method = "getDisplayName", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/scores/PlayerTeam;formatNameForTeam(Lnet/minecraft/world/scores/Team;Lnet/minecraft/network/chat/Component;)Lnet/minecraft/network/chat/MutableComponent;"), require = 0)
	private MutableComponent flashReplay$teamAffixes(Team team, Component name, Operation<MutableComponent> original) {
		// A team that is not a PlayerTeam has no prefix, suffix or colour to read here, so it
		// keeps vanilla's formatting.
		if (!(team instanceof PlayerTeam playerTeam)) {
			return original.call(team, name);
		}
		// Vanilla's formatting is passed as a supplier, so it runs only if the policy calls it.
		return ReplayVisualRenderPolicy.displayNameWithOptionalTeamAffixes(
				EditorStateManager.getCurrent(),
				((Player) (Object) this).getUUID(),
				name,
				playerTeam.getPlayerPrefix(),
				playerTeam.getPlayerSuffix(),
				playerTeam.getColor(),
				() -> original.call(team, name)
		);
	}

	/**
	 * A skin or cape override shows every skin part; parts the editor hides stay hidden.
	 */
	@Inject(method = "isModelPartShown", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$modelPartShown(PlayerModelPart part, CallbackInfoReturnable<Boolean> cir) {
		Player self = (Player) (Object) this;
		EditorState editorState = EditorStateManager.getCurrent();
		// When the skin-part result overrides vanilla, its value is used; otherwise vanilla's
		// return stands.
		ReplayVisualRenderPolicy.BooleanOverride skinParts = ReplayVisualRenderPolicy.skinPartVisibility(editorState, self.getUUID());
		boolean shown = skinParts.overrideVanilla() ? skinParts.value() : cir.getReturnValue();
		// Both lookups use the one EditorState read above, so the two policies see the same state
		// for this call.
		cir.setReturnValue(ReplayVisualRenderPolicy.modelPartVisible(
				ReplayVisualRenderPolicy.hiddenModelParts(editorState, self.getUUID()), part, () -> shown));
	}
}
