/*
 * Extends ItemInHandRenderer with a tick hook and a second hand-drawing method for a player other
 * than the local one, both built on the renderer's shadowed item and height fields. Each tick, the
 * hook builds a SpectatedHandTick from the spectated player's items, its attack strength and the
 * current heights. It writes the resulting heights and items back into the shadowed fields, then
 * lets the policy cancel vanilla's tick. The drawing method, reached from MixinGameRenderer
 * through ItemInHandRendererExt, reads those same fields, so it draws what the tick set. The last
 * spectated UUID is kept between ticks to detect a change of target.
 */
package com.mivefen.flashreplay.mixin.playback;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.ext.ItemInHandRendererExt;
import com.mivefen.flashreplay.ext.RemotePlayerExt;
import com.mivefen.flashreplay.playback.ReplayHandRenderPolicy;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Set;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * First-person hands of the player the camera spectates during a replay: the held items and hand
 * heights follow that player, and its hands are drawn with its own swing, pitch and bob.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class MixinItemInHandRenderer implements ItemInHandRendererExt {
	/**
	 * Vanilla's own held-item and height state. The tick hook overwrites it, so vanilla's drawing
	 * and this class's drawing share the same values.
	 */
	@Shadow
	private ItemStack mainHandItem;
	@Shadow
	private ItemStack offHandItem;
	@Shadow
	private float mainHandHeight;
	/**
	 * The o-prefixed fields hold the previous tick's heights and are passed, with the current
	 * ones, to armRenderPlan.
	 */
	@Shadow
	private float oMainHandHeight;
	@Shadow
	private float offHandHeight;
	@Shadow
	private float oOffHandHeight;

	/**
	 * The body never runs, because Mixin binds calls to the vanilla static method.
	 */
	@Shadow
	private static boolean isChargedCrossbow(ItemStack stack) {
		throw new AssertionError();
	}

	/**
	 * Vanilla's per-arm drawing, reused for each hand that the plan keeps.
	 */
	@Shadow
	protected abstract void renderArmWithItem(AbstractClientPlayer player, float partialTick, float pitch, InteractionHand hand, float swingProgress,
			ItemStack stack, float equippedProgress, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, int packedLight);

	/**
	 * The player whose hands the last tick followed; a new one snaps the hands up at once.
	 */
	@Unique
	@Nullable
	private UUID flashReplay$lastSpectatingPlayer = null;

	/**
	 * While the camera spectates another player in a replay, the hands tick from that player's
	 * items and attack strength in place of the local player's.
	 */
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void flashReplay$spectatedHandTick(CallbackInfo ci) {
		// The hook also runs with no spectated player. In that case empty stacks, a null UUID and
		// an attack strength of 1.0 go to the policy.
		AbstractClientPlayer spectating = FlashReplay.getSpectatedPlayer();
		ItemStack mainItem = spectating == null ? ItemStack.EMPTY : spectating.getMainHandItem();
		ItemStack offItem = spectating == null ? ItemStack.EMPTY : spectating.getOffhandItem();
		// ItemStack.matches compares item, count and components, so an equal stack does not count
		// as a change.
		ReplayHandRenderPolicy.SpectatedHandTick update = ReplayHandRenderPolicy.spectatedHandTick(
				spectating == null ? null : spectating.getUUID(),
				flashReplay$lastSpectatingPlayer,
				ItemStack.matches(this.mainHandItem, mainItem),
				ItemStack.matches(this.offHandItem, offItem),
				spectating == null ? 1.0F : spectating.getAttackStrengthScale(1.0F),
				this.mainHandHeight,
				this.offHandHeight
		);
		// Stored first, so the next tick compares against the player handled in this one.
		flashReplay$lastSpectatingPlayer = update.lastSpectatingPlayer();
		// Both height pairs are written whether or not vanilla's tick runs afterwards.
		this.oMainHandHeight = update.oMainHandHeight();
		this.mainHandHeight = update.mainHandHeight();
		this.oOffHandHeight = update.oOffHandHeight();
		this.offHandHeight = update.offHandHeight();
		// An item is swapped in only when the policy says so; otherwise vanilla's stack is kept.
		if (update.replaceMainItem()) {
			this.mainHandItem = mainItem;
		}
		if (update.replaceOffHandItem()) {
			this.offHandItem = offItem;
		}
		// Cancelling comes last, so if vanilla's tick does run, it starts from the values written
		// above.
		ReplayHandRenderPolicy.cancelVanillaTickIfNeeded(update, ci::cancel);
	}

	@Override
	public void flashReplay$renderHandsWithItems(float partialTicks, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
			AbstractClientPlayer player, int packedLightIn, @Nullable Set<InteractionHand> handsToOverride) {
		// Hands come from selectHands with the crossbow check and are then narrowed by
		// handsToOverride; MixinGameRenderer passes null for it.
		ReplayHandRenderPolicy.HandSelection selection = ReplayHandRenderPolicy.restrictToRenderableArms(
				ReplayHandRenderPolicy.selectHands(player, MixinItemInHandRenderer::isChargedCrossbow), handsToOverride);
		// With no hand left, nothing is pushed onto the pose stack.
		if (!selection.hasAnyHand()) {
			return;
		}
		// The plan combines the player's attack animation, swinging arm, previous and current
		// pitch, and both height pairs of the renderer.
		ReplayHandRenderPolicy.ArmRenderPlan plan = ReplayHandRenderPolicy.armRenderPlan(partialTicks, player.getAttackAnim(partialTicks),
				player.swingingArm, player.xRotO, player.getXRot(),
				this.oMainHandHeight, this.mainHandHeight, this.oOffHandHeight, this.offHandHeight, selection);
		float viewXRot = player.getViewXRot(partialTicks);
		float viewYRot = player.getViewYRot(partialTicks);
		// A player without a bob of its own draws its hands straight along its view.
		float xBob = player instanceof LocalPlayer local ? Mth.lerp(partialTicks, local.xBobO, local.xBob)
				: player instanceof RemotePlayerExt remote ? remote.flashReplay$getXBob(partialTicks) : viewXRot;
		float yBob = player instanceof LocalPlayer local ? Mth.lerp(partialTicks, local.yBobO, local.yBob)
				: player instanceof RemotePlayerExt remote ? remote.flashReplay$getYBob(partialTicks) : viewYRot;
		// The result is applied as a single rotation, X then Y, with the degrees converted to
		// radians.
		ReplayHandRenderPolicy.RemoteHandViewRotation rotation = ReplayHandRenderPolicy.remoteHandViewRotation(viewXRot, viewYRot, xBob, yBob);

		// Push and pop bracket the extra rotation so that it does not carry over into later
		// drawing on the same stack.
		poseStack.pushPose();
		poseStack.mulPose(new Quaternionf().rotationX((float) Math.toRadians(rotation.xDegrees())).rotateY((float) Math.toRadians(rotation.yDegrees())));
		// The main arm is drawn first, then the off arm; a null entry is a hand the plan left out.
		for (ReplayHandRenderPolicy.ArmRender arm : new ReplayHandRenderPolicy.ArmRender[] {plan.mainArm(), plan.offArm()}) {
			if (arm != null) {
				// Each arm is drawn with the tick-updated stored stack for its hand, not with the
				// player's current item.
				this.renderArmWithItem(player, partialTicks, plan.viewPitch(), arm.hand(), arm.swingProgress(),
						arm.hand() == InteractionHand.MAIN_HAND ? this.mainHandItem : this.offHandItem, arm.equipProgress(), poseStack, submitNodeCollector, packedLightIn);
			}
		}
		poseStack.popPose();
	}
}
