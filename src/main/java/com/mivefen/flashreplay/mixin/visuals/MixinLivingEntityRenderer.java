package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.actor.playback.HumanoidPoseApplier;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies actor pose tracks right after a humanoid model's own {@code setupAnim}. The render
 * state no longer carries its entity, so the entity is remembered when the state is extracted.
 * Entities hidden during export draw without a visible body.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class MixinLivingEntityRenderer {
	/**
	 * The entity and partial tick each state was extracted with. Render thread only; weak keys so
	 * states that are no longer drawn fall away.
	 */
	@Unique
	private static final Map<LivingEntityRenderState, Map.Entry<LivingEntity, Float>> flashReplay$stateEntities = new WeakHashMap<>();

	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("RETURN"))
	private void flashReplay$rememberStateEntity(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
		flashReplay$stateEntities.put(state, Map.entry(entity, partialTick));
	}

	@WrapOperation(method = {"submit", "render"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;setupAnim(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;)V"), require = 0)
	private void flashReplay$applyPoseAfterSetupAnim(EntityModel<?> model, EntityRenderState state, Operation<Void> original) {
		original.call(model, state);
		if (model instanceof HumanoidModel<?> humanoidModel && state instanceof LivingEntityRenderState livingState) {
			Map.Entry<LivingEntity, Float> extracted = flashReplay$stateEntities.get(livingState);
			if (extracted != null) {
				HumanoidPoseApplier.applyAfterSetupAnim(humanoidModel, extracted.getKey(), extracted.getValue());
			}
		}
	}

	@Inject(method = "isBodyVisible", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$bodyVisibility(LivingEntityRenderState state, CallbackInfoReturnable<Boolean> cir) {
		Map.Entry<LivingEntity, Float> extracted = flashReplay$stateEntities.get(state);
		if (extracted == null) {
			return;
		}
		ReplayVisualRenderPolicy.BooleanOverride visibility = ReplayVisualRenderPolicy.bodyVisibility(EditorStateManager.getCurrent(), extracted.getKey().getUUID());
		if (visibility.overrideVanilla()) {
			cir.setReturnValue(visibility.value());
		}
	}
}
