/*
 * Adjusts the vanilla HUD for replays. At the start of each HUD render, it cancels the whole HUD
 * when the running export has noGui. It then builds a HudFrameState from the replay, editor and
 * export flags and from the local and camera players' game modes. Later hooks in the same frame
 * read that state to decide whether chat, title, scoreboard, action bar and hotbar are hidden,
 * which game mode and hurt check the hotbar and status bars see, and whether the experience bar
 * shows. The render hook must therefore run before the element hooks each frame. Experience level
 * and spectator crosshair read live replay and camera values instead, and the vignette is
 * cancelled during replays.
 */
package com.mivefen.flashreplay.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.playback.ReplayGameRendererPolicy;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The HUD during a replay: shown as the camera player's, its elements toggled by the editor while
 * the editor or an export hides the vanilla HUD, and hidden entirely by an export without GUI.
 */
@Mixin(Gui.class)
public abstract class MixinGui {
	@Shadow
	@Final
	private Minecraft minecraft;

	/**
	 * Worked out once per frame at the start of the HUD render.
	 */
	@Unique
	private ReplayVisualRenderPolicy.HudFrameState flashReplay$hudFrameState = ReplayVisualRenderPolicy.HudFrameState.vanilla();

	@Inject(method = "render", at = @At("HEAD"), cancellable = true)
	private void flashReplay$beginHudFrame(CallbackInfo ci) {
		// The job is read once so the null check and the noGui read refer to the same job.
		ExportJob exportJob = FlashReplay.EXPORT_JOB;
		// Cancelling does not leave this handler, so the frame state below is still refreshed.
		ReplayGameRendererPolicy.cancelGuiWhenExportHidesGui(exportJob != null, exportJob != null && exportJob.getSettings().noGui(), ci::cancel);
		Entity camera = this.minecraft.getCameraEntity();
		// The camera's mode is used only for another player with a tab-list entry; for the local
		// player or a non-player camera it is null.
		GameType cameraMode = camera instanceof AbstractClientPlayer player && player != this.minecraft.player && player.getPlayerInfo() != null
				? player.getPlayerInfo().getGameMode()
				: null;
		// Local game mode is null when the client has no game mode object.
		flashReplay$hudFrameState = ReplayVisualRenderPolicy.hudFrameState(
				FlashReplay.isInReplay(),
				ReplayUI.isActive(),
				FlashReplay.isExporting(),
				this.minecraft.gameMode == null ? null : this.minecraft.gameMode.getPlayerMode(),
				cameraMode
		);
	}

	@Inject(method = "renderChat", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideChat(CallbackInfo ci) {
		// Each element hook passes its element to the shared check, which uses this frame's state
		// and the editor's toggles.
		flashReplay$cancelIfHidden(ReplayVisualRenderPolicy.HudElement.CHAT, ci);
	}

	@Inject(method = "renderTitle", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideTitle(CallbackInfo ci) {
		flashReplay$cancelIfHidden(ReplayVisualRenderPolicy.HudElement.TITLE_TEXT, ci);
	}

	@Inject(method = "displayScoreboardSidebar", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideScoreboard(CallbackInfo ci) {
		flashReplay$cancelIfHidden(ReplayVisualRenderPolicy.HudElement.SCOREBOARD, ci);
	}

	@Inject(method = "renderOverlayMessage", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideActionBar(CallbackInfo ci) {
		flashReplay$cancelIfHidden(ReplayVisualRenderPolicy.HudElement.ACTION_BAR, ci);
	}

	@Inject(method = "renderItemHotbar", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$hideHotbar(CallbackInfo ci) {
		flashReplay$cancelIfHidden(ReplayVisualRenderPolicy.HudElement.HOTBAR, ci);
	}

	@Inject(method = "renderVignette", at = @At("HEAD"), cancellable = true, require = 0)
	private void flashReplay$cancelVignette(CallbackInfo ci) {
		// The vignette decision uses only the replay flag, not the frame state.
		ReplayVisualRenderPolicy.cancelReplayVignette(FlashReplay.isInReplay(), ci::cancel);
	}

	/**
	 * The experience bar and level show for the game mode of the player the camera follows.
	 */
	@WrapOperation(method = {"renderHotbarAndDecorations", "nextContextualInfoState"},
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;hasExperience()Z"),
			require = 0)
	private boolean flashReplay$experienceBarVisible(MultiPlayerGameMode gameMode, Operation<Boolean> original) {
		// Vanilla's answer goes into a one-element array that the policy's callback may overwrite;
		// if the callback is never called, vanilla's answer is returned.
		boolean[] visible = {original.call(gameMode)};
		ReplayVisualRenderPolicy.overrideExperienceBarVisibility(flashReplay$hudFrameState, shown -> visible[0] = shown);
		return visible[0];
	}

	@Inject(method = "canRenderCrosshairForSpectator", at = @At("RETURN"), cancellable = true, require = 0)
	private void flashReplay$spectatorCrosshair(CallbackInfoReturnable<Boolean> cir) {
		Entity camera = this.minecraft.getCameraEntity();
		// The last flag is true only when the camera is another player rather than the local one,
		// and the fourth is true when the editor UI is not capturing input.
		ReplayVisualRenderPolicy.BooleanOverride override = ReplayVisualRenderPolicy.spectatorCrosshair(
				FlashReplay.isInReplay(),
				FlashReplay.isExporting(),
				ReplayUI.isActive(),
				!ReplayUI.shouldCaptureInput(true),
				camera instanceof AbstractClientPlayer && camera != this.minecraft.player
		);
		// Without an override, vanilla's return value stands.
		if (override.overrideVanilla()) {
			cir.setReturnValue(override.value());
		}
	}

	/**
	 * Hotbar, crosshair and status bars are drawn for the game mode of the player the camera
	 * follows.
	 */
	@WrapOperation(method = {"renderHotbarAndDecorations", "renderItemHotbar", "renderCrosshair", "renderPlayerHealth"},
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;getPlayerMode()Lnet/minecraft/world/level/GameType;"),
			require = 0)
	private GameType flashReplay$cameraGameType(MultiPlayerGameMode gameMode, Operation<GameType> original) {
		// The vanilla query is passed as a supplier, so the policy decides whether its result is
		// used or the camera player's mode from the frame state.
		return ReplayVisualRenderPolicy.cameraGameTypeOrOriginal(flashReplay$hudFrameState, () -> original.call(gameMode));
	}

	@WrapOperation(method = {"renderHotbarAndDecorations", "renderPlayerHealth"},
			at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/MultiPlayerGameMode;canHurtPlayer()Z"),
			require = 0)
	private boolean flashReplay$cameraCanHurtPlayer(MultiPlayerGameMode gameMode, Operation<Boolean> original) {
		// Same pattern as the game-mode wrap: the policy chooses between the frame state and
		// vanilla's canHurtPlayer.
		return ReplayVisualRenderPolicy.cameraCanHurtPlayer(flashReplay$hudFrameState, () -> original.call(gameMode));
	}

	/**
	 * The experience level reads the live player; during a replay it shows the camera player's.
	 */
	@ModifyExpressionValue(method = "renderHotbarAndDecorations",
			at = @At(value = "FIELD", target = "Lnet/minecraft/client/player/LocalPlayer;experienceLevel:I"),
			require = 0)
	private int flashReplay$cameraExperienceLevel(int original) {
		AbstractClientPlayer camera = FlashReplay.getSpectatedPlayer();
		// As with experience progress, the camera is read once and vanilla's level is the policy's
		// fallback.
		return ReplayVisualRenderPolicy.cameraIntValue(FlashReplay.isInReplay(), camera != null, camera == null ? 0 : camera.experienceLevel, () -> original);
	}

	@Unique
	private void flashReplay$cancelIfHidden(ReplayVisualRenderPolicy.HudElement element, CallbackInfo ci) {
		// The current editor state is read on every call, while the frame state comes from this
		// frame's render start.
		ReplayVisualRenderPolicy.cancelHudElementIfHidden(flashReplay$hudFrameState, EditorStateManager.getCurrent(), element, ci::cancel);
	}
}
