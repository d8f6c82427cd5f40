package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.playback.PoseMatrixCaptureContext;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets each world render: the editor gets the frame's camera matrices, and model-part pose
 * matrices are captured only inside the frame. The editor can also hide the sky and the block
 * entities, and set the colour the frame is cleared to. During a replay, clouds and weather move
 * with the replay tick.
 */
@Mixin(LevelRenderer.class)
public abstract class MixinLevelRenderer {
	/**
	 * The first matrix argument is the view (model-view) matrix, the second the projection.
	 */
	@Inject(method = "renderLevel", at = @At("HEAD"))
	private void flashReplay$beginWorldFrame(CallbackInfo ci,
			@Local(argsOnly = true) Camera camera,
			@Local(argsOnly = true, ordinal = 0) Matrix4f viewMatrix,
			@Local(argsOnly = true, ordinal = 1) Matrix4f projectionMatrix) {
		ReplayUI.captureCameraMatrices(projectionMatrix, viewMatrix, camera.rotation());
		PoseMatrixCaptureContext.begin();
	}

	@Inject(method = "renderLevel", at = @At("RETURN"))
	private void flashReplay$endWorldFrame(CallbackInfo ci) {
		PoseMatrixCaptureContext.end();
	}

	@Inject(method = "addSkyPass", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideSky(CallbackInfo ci) {
		if (!ReplayLevelRendererPolicy.shouldRenderSky(EditorStateManager.getCurrent())) {
			ci.cancel();
		}
	}

	/**
	 * The fog colour argument is the colour the main target is cleared to before the world draws.
	 */
	@Inject(method = "renderLevel", at = @At("HEAD"), require = 0)
	private void flashReplay$clearColor(CallbackInfo ci, @Local(argsOnly = true) Vector4f fogColor) {
		ExportJob exportJob = FlashReplay.EXPORT_JOB;
		ReplayLevelRendererPolicy.FogAndSkyPlan plan = ReplayLevelRendererPolicy.fogAndSkyPlan(
				EditorStateManager.getCurrent(),
				exportJob != null && exportJob.isRunning() && exportJob.getSettings().transparent()
		);
		if (plan.clearColor()) {
			fogColor.set(plan.clearRed(), plan.clearGreen(), plan.clearBlue(), plan.clearAlpha());
		}
	}

	@Inject(method = "extractVisibleBlockEntities", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideBlockEntities(CallbackInfo ci) {
		if (!ReplayLevelRendererPolicy.shouldRenderBlocks(EditorStateManager.getCurrent())) {
			ci.cancel();
		}
	}

	@ModifyExpressionValue(method = "renderLevel", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/LevelRenderer;ticks:I"), require = 0)
	private int flashReplay$replayTicks(int ticks) {
		ReplayServer replayServer = FlashReplay.getReplayServer();
		return ReplayLevelRendererPolicy.rendererTicks(ticks, replayServer == null ? null : replayServer.getReplayTick());
	}
}
