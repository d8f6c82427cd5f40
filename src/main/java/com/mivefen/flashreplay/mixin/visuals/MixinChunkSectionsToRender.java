/*
 * Skips drawing chunk section groups whenever the editor state hides blocks, so world terrain
 * disappears while other rendering goes on.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The editor can hide the world's blocks: no chunk section layer is drawn.
 */
@Mixin(targets = "net.minecraft.client.renderer.chunk.ChunkSectionsToRender")
public abstract class MixinChunkSectionsToRender {
	@Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideSectionLayer(CallbackInfo ci) {
		// The policy calls ci::cancel only when blocks are hidden; otherwise renderGroup runs as
		// normal.
		ReplayLevelRendererPolicy.cancelSectionLayerIfBlocksHidden(EditorStateManager.getCurrent(), ci::cancel);
	}
}
