/*
 * Two hooks on the entity renderer, each reading the current editor state per call. Name tags can
 * be refused per entity UUID before shouldShowName runs. Shadows are removed by forcing the
 * computed shadow radius to zero.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Name tags and shadows follow the editor's visibility settings.
 */
@Mixin(EntityRenderer.class)
public abstract class MixinEntityRenderer {
	@Inject(method = "shouldShowName", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideNameTag(Entity entity, double distanceToCameraSq, CallbackInfoReturnable<Boolean> cir) {
		// Setting a return value at HEAD cancels shouldShowName, so the game's distance and
		// visibility checks never run for a hidden tag.
		ReplayVisualRenderPolicy.cancelNameTagIfHidden(EditorStateManager.getCurrent(), entity.getUUID(), () -> cir.setReturnValue(false));
	}

	@Inject(method = "getShadowRadius", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$hideShadow(EntityRenderState state, CallbackInfoReturnable<Float> cir) {
		// Runs at RETURN; when shadows are allowed, the game's computed radius stays as it is.
		if (!ReplayVisualRenderPolicy.shouldRenderShadow(EditorStateManager.getCurrent())) {
			// A zero radius gives the dispatcher no shadow to draw.
			cir.setReturnValue(0.0F);
		}
	}
}
