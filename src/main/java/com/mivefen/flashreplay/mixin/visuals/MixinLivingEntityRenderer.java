/*
 * Links living-entity render states back to the entities they came from, then uses that link while
 * the state is drawn. Extraction fills the static map below. Later hooks in submit or render look
 * the state up for the humanoid pose, body visibility, an extra body rotation, tint and opacity,
 * and the render type. A state with no entry in the map, for example one extracted elsewhere,
 * leaves every later hook on the game's behaviour. The map must be filled before these lookups, so
 * extraction has to come before submit.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.actor.playback.HumanoidPoseApplier;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ActorBodyRotationOverride;
import com.mivefen.flashreplay.visuals.ActorBodyTintOverride;
import com.mivefen.flashreplay.visuals.ActorOpacityOverride;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies actor pose tracks right after a humanoid model's own {@code setupAnim}. The render
 * state no longer carries its entity, so the entity is remembered when the state is extracted.
 * Entities hidden during export draw without a visible body. An actor's body is drawn with its
 * editor tint and opacity (translucent while faded) and turned by its keyframed body pitch/roll.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntityRenderer {
	/**
	 * The entity and partial tick each state was extracted with. Render thread only; weak keys so
	 * states that are no longer drawn fall away.
	 */
	@Unique
	private static final Map<LivingEntityRenderState, Map.Entry<LivingEntity, Float>> flashReplay$stateEntities = new WeakHashMap<>();

	/**
	 * At RETURN the state is already filled, so the stored pair matches what will be drawn.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("RETURN"))
	private void flashReplay$rememberStateEntity(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
		// A reused state object overwrites its earlier entry, so lookups always see the latest
		// extraction.
		flashReplay$stateEntities.put(state, Map.entry(entity, partialTick));
	}

	/**
	 * Targets both submit and render, so whichever of the two methods exists is wrapped.
	 */
	@WrapOperation(method = {"submit", "render"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)V"), require = 0)
	private void flashReplay$applyPoseAfterSetupAnim(EntityModel<?> model, EntityRenderState state, Operation<Void> original) {
		// The game's setupAnim runs first, so the actor pose is laid on top of it and not
		// overwritten by it.
		original.call(model, state);
		// Only humanoid models with living states are posed; any other model keeps only the game's
		// animation.
		if (model instanceof HumanoidModel<?> humanoidModel && state instanceof LivingEntityRenderState livingState) {
			Map.Entry<LivingEntity, Float> extracted = flashReplay$stateEntities.get(livingState);
			// A state with no entry is left as setupAnim posed it.
			if (extracted != null) {
				// The partial tick stored at extraction is passed along, so the pose is sampled at
				// the same moment as the rest of the state.
				HumanoidPoseApplier.applyAfterSetupAnim(humanoidModel, extracted.getKey(), extracted.getValue());
			}
		}
	}

	@Inject(method = "isBodyVisible", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$bodyVisibility(LivingEntityRenderState state, CallbackInfoReturnable<Boolean> cir) {
		Map.Entry<LivingEntity, Float> extracted = flashReplay$stateEntities.get(state);
		// States with no remembered entity keep the game's answer.
		if (extracted == null) {
			return;
		}
		ReplayVisualRenderPolicy.BooleanOverride visibility = ReplayVisualRenderPolicy.bodyVisibility(EditorStateManager.getCurrent(), extracted.getKey().getUUID());
		// The game's result is replaced only when the policy asks to override it.
		if (visibility.overrideVanilla()) {
			cir.setReturnValue(visibility.value());
		}
	}

	/**
	 * Turns the body after the renderer's own body rotations, about the entity's feet.
	 */
	@Inject(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;setupRotations(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;FF)V", shift = At.Shift.AFTER), require = 0)
	private void flashReplay$actorBodyRotation(CallbackInfo ci, @Local(argsOnly = true) LivingEntityRenderState state, @Local(argsOnly = true) PoseStack poseStack) {
		// Without a remembered entity no extra rotation is applied.
		LivingEntity entity = flashReplay$entity(state);
		Quaternionf rotation = entity == null ? null : ActorBodyRotationOverride.resolve(entity);
		// A null rotation means no keyframed pitch or roll, so the pose stack is left as
		// setupRotations left it.
		if (rotation != null) {
			poseStack.mulPose(rotation);
		}
	}

	@ModifyExpressionValue(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getModelTint(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)I"), require = 0)
	private int flashReplay$actorTintAndOpacity(int modelTint, @Local(argsOnly = true) LivingEntityRenderState state) {
		// The helper returns null for unknown states, and those keep the game's tint.
		LivingEntity entity = flashReplay$entity(state);
		if (entity == null) {
			return modelTint;
		}
		// The editor tint is applied to the model tint first, then its alpha is scaled by the
		// actor's opacity.
		return ARGB.multiplyAlpha(ActorBodyTintOverride.applyTo(modelTint, ActorBodyTintOverride.resolve(entity)), ActorOpacityOverride.resolve(entity));
	}

	/**
	 * A visible body below full opacity takes the renderer's translucent render type, so its alpha
	 * blends instead of being cut out.
	 */
	@WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getRenderType(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;ZZZ)Lnet/minecraft/client/renderer/rendertype/RenderType;"), require = 0)
	private RenderType flashReplay$translucentWhileFaded(LivingEntityRenderer<?, ?, ?> renderer, LivingEntityRenderState state, boolean bodyVisible,
			boolean translucent, boolean glowing, Operation<RenderType> original) {
		LivingEntity entity = flashReplay$entity(state);
		// A hidden body is never made translucent, and any opacity below MAX_OPACITY counts as
		// faded.
		boolean faded = bodyVisible && entity != null && ActorOpacityOverride.resolve(entity) < ActorOpacityOverride.MAX_OPACITY;
		// A translucent flag the game already set stays set; fading can only turn it on.
		return original.call(renderer, state, bodyVisible, translucent || faded, glowing);
	}

	/**
	 * Shared lookup for the submit hooks, returning null when the state was never remembered.
	 */
	@Unique
	@Nullable
	private static LivingEntity flashReplay$entity(LivingEntityRenderState state) {
		Map.Entry<LivingEntity, Float> extracted = flashReplay$stateEntities.get(state);
		return extracted == null ? null : extracted.getKey();
	}
}
