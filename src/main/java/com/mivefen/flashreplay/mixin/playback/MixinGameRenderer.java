/*
 * Hooks several points of GameRenderer's render, renderLevel and hand pass. Each hook hands its
 * decision to ReplayGameRendererPolicy, ReplayHandRenderPolicy or ReplayVisualRenderPolicy,
 * together with the replay flag, the export flag or the current EditorState. Inside renderLevel,
 * the camera setup gets its partial tick and the view rotation goes through CameraRotation. After
 * the level renderer finishes, the overlays are drawn with matrices that ReplayUI stored earlier.
 * The hand pass picks whose hands to draw from the camera entity or from FlashReplay's spectated
 * player, and sends a spectated player to the ItemInHandRendererExt path.
 */
package com.mivefen.flashreplay.mixin.playback;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.ext.ItemInHandRendererExt;
import com.mivefen.flashreplay.ext.MinecraftExt;
import com.mivefen.flashreplay.ext.OptionsExt;
import com.mivefen.flashreplay.playback.ReplayGameRendererPolicy;
import com.mivefen.flashreplay.playback.ReplayHandRenderPolicy;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.CameraRotation;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;
import com.mivefen.flashreplay.visuals.WorldRenderHook;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The game renderer during a replay: the replay's FOV, camera partial tick, night vision and
 * block outline, hands drawn as the spectated player's, no pause on lost focus while the editor
 * or an export runs, no world icon screenshot, the editor's world overlays, and the camera's
 * roll and shake.
 */
@Mixin(GameRenderer.class)
public abstract class MixinGameRenderer {
	/**
	 * The client, read for the camera entity, local player, level and options.
	 */
	@Shadow
	@Final
	private Minecraft minecraft;
	/**
	 * The renderer's light texture, passed on to the overlay hook.
	 */
	@Shadow
	@Final
	private LightTexture lightTexture;
	/**
	 * The renderer's main camera, passed on to the overlay hook.
	 */
	@Shadow
	@Final
	private Camera mainCamera;

	/**
	 * Wraps the read of the pause-on-lost-focus option. Vanilla's value is passed as a supplier
	 * and is read only if the policy calls it.
	 */
	@WrapOperation(method = "render", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;pauseOnLostFocus:Z"), require = 0)
	private boolean flashReplay$pauseOnLostFocus(Options options, Operation<Boolean> original) {
		return ReplayGameRendererPolicy.pauseOnLostFocus(ReplayUI.isActive(), FlashReplay.isExporting(), () -> original.call(options));
	}

	@Inject(method = "tryTakeScreenshotIfNeeded", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$cancelScreenshot(CallbackInfo ci) {
		// Passing ci::cancel lets the policy stop the world icon capture while a replay is shown.
		ReplayGameRendererPolicy.cancelScreenshotIfInReplay(FlashReplay.isInReplay(), ci::cancel);
	}

	@Inject(method = "shouldRenderBlockOutline", at = @At("RETURN"), cancellable = true)
	private void flashReplay$blockOutline(CallbackInfoReturnable<Boolean> cir) {
		// Both flags are null-guarded here, so with no camera entity the policy receives false for
		// each.
		Entity camera = this.minecraft.getCameraEntity();
		ReplayGameRendererPolicy.setBlockOutlineVisibility(
				FlashReplay.isInReplay(),
				camera != null && camera == this.minecraft.player,
				camera != null && camera.isSpectator(),
				cir::setReturnValue
		);
	}

	@Inject(method = "getNightVisionScale", at = @At("HEAD"), cancellable = true)
	private static void flashReplay$nightVisionScale(LivingEntity entity, float nanoTime, CallbackInfoReturnable<Float> cir) {
		// Static because the target method is static. The override depends only on editor state;
		// the entity and time arguments are not used.
		ReplayGameRendererPolicy.setNightVisionScaleIfOverridden(EditorStateManager.getCurrent(), cir::setReturnValue);
	}

	@Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
	private void flashReplay$replayFov(Camera camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Float> cir) {
		// useFovSetting is forwarded so the policy can tell apart calls made with and without the
		// FOV option, alongside the stored original FOV from OptionsExt.
		ReplayGameRendererPolicy.setReplayFovFloat(
				FlashReplay.isInReplay(),
				useFovSetting,
				EditorStateManager.getCurrent(),
				((OptionsExt) this.minecraft.options).flashReplay$getOriginalFov(),
				cir::setReturnValue
		);
	}

	/**
	 * The local player's own clock gives the camera's partial tick while it is ticked apart from
	 * the replay.
	 */
	@ModifyArg(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setup"), index = 4)
	private float flashReplay$cameraPartialTick(float framePartialTick) {
		// index 4 is the partial tick argument of Camera.setup. The frame value goes both to
		// MinecraftExt, for the local player's own tick, and to the policy as the alternative.
		return ReplayGameRendererPolicy.partialTickForCameraSetup(
				FlashReplay.isInReplay(),
				((MinecraftExt) this.minecraft).flashReplay$getLocalPlayerPartialTick(framePartialTick),
				framePartialTick
		);
	}

	/**
	 * The level's view matrix is built from the camera rotation with the editor's roll and shake.
	 */
	@ModifyExpressionValue(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;rotation()Lorg/joml/Quaternionf;"), require = 0)
	private Quaternionf flashReplay$cameraRollAndShake(Quaternionf rotation) {
		// Only the value that renderLevel receives from this rotation() call passes through
		// CameraRotation.
		return CameraRotation.modifyViewQuaternion(rotation);
	}

	/**
	 * Draws the editor's overlays into the finished world with the frame's camera matrices.
	 */
	@Inject(method = "renderLevel", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/LevelRenderer;renderLevel", shift = At.Shift.AFTER))
	private void flashReplay$renderWorldOverlays(CallbackInfo ci, @Local(argsOnly = true) DeltaTracker deltaTracker) {
		// The hook needs both matrices that ReplayUI stored; until they exist there is nothing to
		// place the overlays with.
		if (!ReplayVisualRenderPolicy.shouldRunWorldRenderHook(FlashReplay.getReplayServer() != null)
				|| ReplayUI.lastViewMatrix == null || ReplayUI.lastProjectionMatrix == null) {
			return;
		}
		// A fresh PoseStack starts from the stored view matrix, so the overlays use the camera
		// transform that ReplayUI recorded.
		PoseStack poseStack = new PoseStack();
		poseStack.mulPose(ReplayUI.lastViewMatrix);
		// The partial tick is read with runsNormally false. In a frozen export frame, the timer
		// mixin therefore answers 1.0 here instead of the planned partial tick.
		WorldRenderHook.renderHook(
				poseStack,
				deltaTracker.getGameTimeDeltaPartialTick(false),
				false,
				this.mainCamera,
				(GameRenderer) (Object) this,
				this.lightTexture,
				ReplayUI.lastProjectionMatrix
		);
	}

	/**
	 * Hands follow the game mode of the player the camera spectates.
	 */
	@WrapOperation(method = "renderItemInHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;getPlayerMode()Lnet/minecraft/world/level/GameType;"), require = 0)
	private GameType flashReplay$handPlayerMode(MultiPlayerGameMode gameMode, Operation<GameType> original) {
		Entity camera = this.minecraft.getCameraEntity();
		// Only a player camera other than the local player counts as spectated. The local player
		// itself or a non-player camera gives null, and vanilla's mode stays available to the
		// policy as a supplier.
		AbstractClientPlayer spectating = camera instanceof AbstractClientPlayer player && camera != this.minecraft.player ? player : null;
		return ReplayGameRendererPolicy.playerModeForHandRender(spectating, () -> original.call(gameMode));
	}

	/**
	 * A frozen camera entity draws its hands at its end-of-tick pose.
	 */
	@ModifyArg(method = "renderItemInHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderHandsWithItems"), index = 0, require = 0)
	private float flashReplay$spectatorHandsPartialTick(float framePartialTick) {
		Entity camera = this.minecraft.getCameraEntity();
		// frozen is true only when there is both a camera and a level, and the tick rate manager
		// reports that camera entity as frozen.
		boolean frozen = camera != null && this.minecraft.level != null
				&& this.minecraft.level.tickRateManager().isEntityFrozen(camera);
		return ReplayGameRendererPolicy.partialTickForSpectatorHands(frozen, framePartialTick);
	}

	/**
	 * In a replay the hands drawn are those of the player the camera spectates, and none for a
	 * player the editor hides.
	 */
	@WrapOperation(method = "renderItemInHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderHandsWithItems"), require = 0)
	private void flashReplay$spectatedHands(ItemInHandRenderer renderer, float partialTick, PoseStack poseStack, SubmitNodeCollector submitNodeCollector,
			LocalPlayer player, int packedLight, Operation<Void> original) {
		// Unlike the game-mode hook above, this takes the spectated player from FlashReplay rather
		// than from the camera entity.
		AbstractClientPlayer spectating = FlashReplay.getSpectatedPlayer();
		AbstractClientPlayer handsOf = ReplayHandRenderPolicy.spectatedOrOriginal(player, spectating);
		// The hide check uses the UUID of the player that spectatedOrOriginal returns.
		if (!ReplayHandRenderPolicy.shouldRenderHandsForPlayer(EditorStateManager.getCurrent(), handsOf.getUUID())) {
			// Returning without calling original means no hands are drawn this frame.
			return;
		}
		// With no spectated player, the vanilla path draws the local player's hands. Otherwise the
		// ItemInHandRendererExt method draws the spectated player's hands with no hand
		// restriction.
		if (spectating == null) {
			original.call(renderer, partialTick, poseStack, submitNodeCollector, player, packedLight);
			return;
		}
		((ItemInHandRendererExt) renderer).flashReplay$renderHandsWithItems(partialTick, poseStack, submitNodeCollector, spectating, packedLight, null);
	}
}
