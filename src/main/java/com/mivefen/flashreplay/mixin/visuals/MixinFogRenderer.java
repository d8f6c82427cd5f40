/*
 * Wraps the fog uniform write in setupFog so the editor can change what goes into the buffer.
 * Start and end distances are swapped only when the fog plan applies, which depends on whether the
 * camera is in air and whether fog is thick. The fog colour comes from the fog-and-sky plan, which
 * also sees whether a running export is transparent. The game's updateBuffer is always called
 * afterwards with the possibly changed values.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayFogPolicy;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import java.nio.ByteBuffer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.world.level.material.FogType;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The editor's fog overrides: its fog distances while the camera is in open air without thick
 * fog, and its fog colour. The colour is set on the vector setupFog returns, so the world is also
 * cleared to it.
 */
@Mixin(FogRenderer.class)
public abstract class MixinFogRenderer {
	@WrapOperation(method = "setupFog", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/fog/FogRenderer;updateBuffer(Ljava/nio/ByteBuffer;ILorg/joml/Vector4f;FFFFFF)V"), require = 0)
	private void flashReplay$overrideFog(FogRenderer fogRenderer, ByteBuffer buffer, int position, Vector4f fogColor,
			float environmentalStart, float environmentalEnd, float renderDistanceStart, float renderDistanceEnd,
			float skyEnd, float cloudEnd, Operation<Void> original,
			@Local(argsOnly = true) Camera camera, @Local(argsOnly = true) boolean thickFog) {
		EditorState editorState = EditorStateManager.getCurrent();
		// Water, lava and powder snow count as not in air; any other fluid type, including none,
		// counts as air.
		FogType fogType = camera.getFluidInCamera();
		boolean cameraInAir = fogType != FogType.WATER && fogType != FogType.LAVA && fogType != FogType.POWDER_SNOW;
		ReplayFogPolicy.FogPlan fogPlan = ReplayVisualRenderPolicy.fogOverridePlan(editorState, cameraInAir, thickFog);
		// When the plan does not apply, the game's distances pass through untouched.
		if (fogPlan.apply()) {
			// The environmental and render-distance pairs both take the editor's start and end, so
			// neither fog limit can cut in sooner.
			environmentalStart = fogPlan.start();
			environmentalEnd = fogPlan.end();
			renderDistanceStart = fogPlan.start();
			renderDistanceEnd = fogPlan.end();
		}
		// The export job is read once into a local, so the null check and the later calls see the
		// same job.
		ExportJob exportJob = FlashReplay.EXPORT_JOB;
		// Transparency counts only while a job exists, is running and its settings ask for it.
		ReplayLevelRendererPolicy.FogAndSkyPlan skyPlan = ReplayLevelRendererPolicy.fogAndSkyPlan(editorState,
				exportJob != null && exportJob.isRunning() && exportJob.getSettings().transparent());
		if (skyPlan.applyFogColor()) {
			// Only red, green and blue change; alpha keeps the game's value.
			fogColor.set(skyPlan.fogRed(), skyPlan.fogGreen(), skyPlan.fogBlue(), fogColor.w);
		}
		// Sky and cloud ends are always passed through as the game gave them.
		original.call(fogRenderer, buffer, position, fogColor, environmentalStart, environmentalEnd,
				renderDistanceStart, renderDistanceEnd, skyEnd, cloudEnd);
	}
}
