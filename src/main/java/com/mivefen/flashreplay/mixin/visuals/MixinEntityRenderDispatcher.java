package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hides entities the editor hides: hidden actors and export-hidden entities, filtered entity
 * types, and players or other entities when their visual toggle is off. A player's extracted
 * render state drops the cape and the below-name score the editor hides for that player.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class MixinEntityRenderDispatcher {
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
}
