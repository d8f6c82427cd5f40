package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ActorGlintSuppress;
import com.mivefen.flashreplay.visuals.ActorNametagColorOverride;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides entities the editor hides: hidden actors and export-hidden entities, filtered entity
 * types, and players or other entities when their visual toggle is off. A player's extracted
 * render state drops the cape and the below-name score the editor hides for that player. A
 * shadow-only entity draws just its shadow. An actor's name tag takes its editor colour, and its
 * items show no enchantment glint while the actor is extracted and drawn when the editor
 * suppresses it.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinEntityRenderDispatcher {
	/**
	 * Render states extracted for shadow-only entities. Render thread only; weak keys so states
	 * that are no longer drawn fall away.
	 */
	@Unique
	private static final Set<EntityRenderState> flashReplay$shadowOnlyStates = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * The entity each state was extracted from, for the glint check while it is drawn. Render
	 * thread only; weak keys as above.
	 */
	@Unique
	private static final Map<EntityRenderState, Entity> flashReplay$stateEntities = new WeakHashMap<>();

	@Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
	private void flashReplay$hideEntity(CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) Entity entity) {
		EditorState editorState = EditorStateManager.getCurrent();
		if (editorState == null) {
			return;
		}
		ReplayVisualRenderPolicy.cancelEntityRenderIfHidden(
				FlashReplay.isInReplay(),
				FlashReplay.isExporting(),
				editorState,
				entity.getUUID(),
				() -> cir.setReturnValue(false)
		);
		if (cir.isCancelled()) {
			return;
		}
		if (!ReplayVisualRenderPolicy.shouldRenderEntityType(editorState,
				() -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())
				|| !ReplayLevelRendererPolicy.shouldRenderEntity(editorState, entity instanceof Player)) {
			cir.setReturnValue(false);
		}
	}

	/**
	 * The cape layer and the name tag read only the render state, so the hidden parts are taken
	 * out of the state once the player's renderer has filled it.
	 */
	@Inject(method = "extractEntity", at = @At("RETURN"), require = 0)
	private void flashReplay$hideCapeAndBelowName(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
		if (!(entity instanceof Player) || !(cir.getReturnValue() instanceof AvatarRenderState state)) {
			return;
		}
		EditorState editorState = EditorStateManager.getCurrent();
		ReplayVisualRenderPolicy.cancelCapeRenderIfHidden(editorState, entity.getUUID(), () -> state.showCape = false);
		if (!ReplayVisualRenderPolicy.shouldShowBelowName(editorState, entity.getUUID(), () -> state.scoreText != null)) {
			state.scoreText = null;
		}
	}

	/**
	 * Set or cleared on every extraction, so a state object the renderer reuses never keeps an
	 * earlier entity's flag.
	 */
	@Inject(method = "extractEntity", at = @At("RETURN"), require = 0)
	private void flashReplay$rememberShadowOnly(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
		EditorState editorState = EditorStateManager.getCurrent();
		boolean shadowOnly = editorState != null && editorState.shadowOnly.contains(entity.getUUID());
		if (ReplayVisualRenderPolicy.shouldRenderEntityBody(shadowOnly)) {
			flashReplay$shadowOnlyStates.remove(cir.getReturnValue());
		} else {
			flashReplay$shadowOnlyStates.add(cir.getReturnValue());
		}
	}

	/**
	 * The entity's own renderer (body, layers, name tag) is skipped; the dispatcher still submits
	 * the shadow after it.
	 */
	@WrapOperation(method = "submit", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;submit(Lnet/minecraft/client/renderer/entity/state/EntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/CameraRenderState;)V"), require = 0)
	private void flashReplay$shadowOnly(EntityRenderer<?, ?> renderer, EntityRenderState state, PoseStack poseStack,
			SubmitNodeCollector nodeCollector, CameraRenderState cameraState, Operation<Void> original) {
		if (!flashReplay$shadowOnlyStates.contains(state)) {
			original.call(renderer, state, poseStack, nodeCollector, cameraState);
		}
	}

	@Inject(method = "extractEntity", at = @At("RETURN"), require = 0)
	private void flashReplay$actorNametagColor(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
		EntityRenderState state = cir.getReturnValue();
		int color = ActorNametagColorOverride.resolve(entity);
		if (state.nameTag != null && color != ActorNametagColorOverride.NO_COLOR) {
			state.nameTag = state.nameTag.copy().withColor(color);
		}
	}

	@Inject(method = "extractEntity", at = @At("HEAD"), require = 0)
	private void flashReplay$beginGlintForExtraction(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
		ActorGlintSuppress.begin(entity);
	}

	@Inject(method = "extractEntity", at = @At("RETURN"), require = 0)
	private void flashReplay$endGlintForExtraction(Entity entity, float partialTick, CallbackInfoReturnable<EntityRenderState> cir) {
		ActorGlintSuppress.clear();
		flashReplay$stateEntities.put(cir.getReturnValue(), entity);
	}

	@Inject(method = "submit", at = @At("HEAD"), require = 0)
	private void flashReplay$beginGlintForDrawing(CallbackInfo ci, @Local(argsOnly = true) EntityRenderState state) {
		ActorGlintSuppress.begin(flashReplay$stateEntities.get(state));
	}

	@Inject(method = "submit", at = @At("RETURN"), require = 0)
	private void flashReplay$endGlintForDrawing(CallbackInfo ci) {
		ActorGlintSuppress.clear();
	}
}
