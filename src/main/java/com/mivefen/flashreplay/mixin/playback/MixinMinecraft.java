package com.mivefen.flashreplay.mixin.playback;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.ext.MinecraftExt;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.keyframe.handler.TickrateKeyframeCapture;
import com.mivefen.flashreplay.playback.MinecraftReplayRenderBridge;
import com.mivefen.flashreplay.playback.MinecraftReplayRunLoopBridge;
import com.mivefen.flashreplay.playback.MinecraftReplayTickBridge;
import com.mivefen.flashreplay.playback.MinecraftReplayTickrateBridge;
import com.mivefen.flashreplay.playback.MinecraftReplayWorldLoadBridge;
import com.mivefen.flashreplay.playback.ReplayCustomPayloadFailurePolicy;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.sound.FlashReplayAudioManager;
import com.mivefen.flashreplay.state.EditorState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

import net.minecraft.SharedConstants;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.WorldStem;
import net.minecraft.server.level.progress.LevelLoadListener;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The client's run loop during a replay: starts the replay server in place of the integrated
 * server, paces client ticks by the replay's tick rate and keyframes, applies keyframes each
 * frame, runs exports in place of normal frames, and drives the editor UI's frame.
 */
@Mixin(Minecraft.class)
public abstract class MixinMinecraft implements MinecraftExt {
	/**
	 * Set only while {@link #flashReplay$startReplayServer} runs the world load, so the server
	 * spun in that load is a replay server.
	 */
	@Unique
	private static final ThreadLocal<MinecraftExt.StartReplayServerInfo> flashReplay$startReplayServerInfo = new ThreadLocal<>();

	@Shadow
	@Final
	private DeltaTracker.Timer deltaTracker;
	@Shadow
	public ClientLevel level;
	@Shadow
	public LocalPlayer player;
	@Shadow
	@Final
	public Options options;
	@Shadow
	@Final
	public GameRenderer gameRenderer;

	@Shadow
	public abstract void doWorldLoad(LevelStorageSource.LevelStorageAccess levelStorage, PackRepository packRepository, WorldStem worldStem, boolean newWorld);

	@Shadow
	public abstract Entity getCameraEntity();

	@Unique
	private final TickrateKeyframeCapture flashReplay$tickrateCapture = new TickrateKeyframeCapture();
	@Unique
	private MinecraftReplayTickrateBridge.FreezeState flashReplay$freezeState = MinecraftReplayTickrateBridge.FreezeState.reset();
	@Unique
	private boolean flashReplay$overridingLocalPlayerTimer = false;
	/**
	 * The local player's own 20 ticks/s clock, used while the replay runs at another rate.
	 */
	@Unique
	private long flashReplay$localPlayerTimerLastMillis = -1L;
	@Unique
	private float flashReplay$localPlayerPartialTick = 0.0F;
	@Unique
	private long flashReplay$clientTickCount = 0L;
	@Unique
	private boolean flashReplay$wasInReplay = false;
	@Unique
	private boolean flashReplay$cancelRendering = false;

	@Override
	public void flashReplay$startReplayServer(LevelStorageSource.LevelStorageAccess levelSource, PackRepository packRepository,
			WorldStem worldStem, MinecraftExt.StartReplayServerInfo startReplayServerInfo) {
		MinecraftReplayWorldLoadBridge.withStartReplayInfo(flashReplay$startReplayServerInfo, startReplayServerInfo,
				() -> doWorldLoad(levelSource, packRepository, worldStem, false));
	}

	/**
	 * Swaps the integrated server factory for the replay server's while a replay start is pending.
	 */
	@WrapOperation(method = "doWorldLoad", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;spin(Ljava/util/function/Function;)Lnet/minecraft/server/MinecraftServer;"))
	private MinecraftServer flashReplay$spinReplayServer(Function<Thread, MinecraftServer> function, Operation<MinecraftServer> original,
			@Local(argsOnly = true) LevelStorageSource.LevelStorageAccess levelSource,
			@Local(argsOnly = true) PackRepository packRepository,
			@Local(argsOnly = true) WorldStem worldStem,
			@Local LevelLoadListener levelLoadListener) {
		Minecraft minecraft = (Minecraft) (Object) this;
		return MinecraftReplayWorldLoadBridge.<MinecraftExt.StartReplayServerInfo, MinecraftServer>callSpin(
				flashReplay$startReplayServerInfo,
				function,
				serverFactory -> original.call(serverFactory),
				(thread, info) -> {
					try {
						return new ReplayServer(thread, minecraft, levelSource, packRepository, worldStem,
								minecraft.services(), levelLoadListener, info);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
	}

	@Override
	public void flashReplay$applyKeyframes() {
		ReplayServer replayServer = FlashReplay.getReplayServer();
		EditorState state = replayServer == null ? null : replayServer.getEditorState();
		if (state == null) {
			return;
		}
		state.applyKeyframes(new MinecraftKeyframeHandler((Minecraft) (Object) this), (float) replayServer.getPartialReplayTick());
	}

	@Override
	public float flashReplay$getLocalPlayerPartialTick(float fallbackPartialTick) {
		boolean cameraIsLocalPlayer = this.player != null && getCameraEntity() == this.player;
		if (MinecraftReplayRunLoopBridge.shouldUseLocalPlayerPartialTick(cameraIsLocalPlayer, flashReplay$overridingLocalPlayerTimer)) {
			return flashReplay$localPlayerPartialTick;
		}
		return fallbackPartialTick;
	}

	@Override
	public boolean flashReplay$overridingLocalPlayerTimer() {
		return flashReplay$overridingLocalPlayerTimer;
	}

	/**
	 * Runs after Minecraft has created the window and set its GLFW callbacks, so ImGui's
	 * callbacks chain to the game's.
	 */
	@Inject(method = "<init>", at = @At("RETURN"))
	private void flashReplay$initReplayUi(CallbackInfo ci) {
		ReplayUI.init();
	}

	@Inject(method = "close", at = @At("HEAD"))
	private void flashReplay$closeReplayUi(CallbackInfo ci) {
		ReplayUI.close();
	}

	/**
	 * Leaving a world: the recording is finished or discarded as the config says before the
	 * connection goes.
	 */
	@Inject(method = "disconnect(Lnet/minecraft/client/gui/screens/Screen;Z)V", at = @At("HEAD"), require = 0)
	private void flashReplay$onWorldDisconnect(Screen nextScreen, boolean transferring, CallbackInfo ci) {
		FlashReplay.onWorldDisconnect(transferring);
	}

	/**
	 * Plans the frame before anything ticks or renders: audio outside a replay, keyframes while
	 * playing (or once when forced), and whether the world is drawn at all.
	 */
	@Inject(method = "runTick", at = @At("HEAD"))
	private void flashReplay$planReplayFrame(boolean renderLevel, CallbackInfo ci) {
		ReplayServer replayServer = FlashReplay.getReplayServer();
		boolean replayActive = replayServer != null;
		boolean forceApplyKeyframes = replayActive
				&& MinecraftReplayRenderBridge.consumeForceApplyKeyframes(true, replayServer.forceApplyKeyframes);
		MinecraftReplayRenderBridge.RenderPlan plan = MinecraftReplayRenderBridge.plan(
				replayActive,
				FlashReplay.RECORDER != null,
				this.player != null,
				replayActive && replayServer.replayPaused,
				forceApplyKeyframes,
				renderLevel
		);
		if (plan.stopAudio()) {
			FlashReplayAudioManager.stop();
		}
		if (plan.applyKeyframes()) {
			flashReplay$applyKeyframes();
		}
		flashReplay$cancelRendering = plan.cancelRendering();
	}

	/**
	 * While an export runs (and the editor UI is not shown) the export renders its next frame in
	 * place of the normal frame.
	 */
	@WrapOperation(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;render(Lnet/minecraft/client/DeltaTracker;Z)V"))
	private void flashReplay$renderFrameOrExport(GameRenderer renderer, DeltaTracker tracker, boolean renderLevel, Operation<Void> original) {
		ExportJob exportJob = FlashReplay.EXPORT_JOB;
		if (MinecraftReplayRunLoopBridge.shouldRunExportJob(exportJob != null, ReplayUI.isActive())) {
			exportJob.renderNextFrame(this.deltaTracker);
			return;
		}
		if (flashReplay$cancelRendering) {
			return;
		}
		original.call(renderer, tracker, renderLevel);
	}

	/**
	 * The editor is drawn every frame after the world and before the buffer swap.
	 */
	@Inject(method = "runTick", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/platform/Window;updateDisplay"))
	private void flashReplay$renderReplayUi(boolean renderLevel, CallbackInfo ci) {
		ReplayUI.render();
	}

	/**
	 * Ticks the local player on its own 20 ticks/s clock while the replay runs at another rate
	 * (the replay tick freezes it, see MixinTickRateManager), so the camera keeps moving smoothly.
	 */
	@Inject(method = "runTick", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;render(Lnet/minecraft/client/DeltaTracker;Z)V"))
	private void flashReplay$tickLocalPlayer(boolean renderLevel, CallbackInfo ci) {
		long now = System.nanoTime() / 1_000_000L;
		long elapsed = flashReplay$localPlayerTimerLastMillis < 0L ? 0L : now - flashReplay$localPlayerTimerLastMillis;
		flashReplay$localPlayerTimerLastMillis = now;
		float ticks = flashReplay$localPlayerPartialTick + elapsed / 50.0F;
		int localPlayerTicks = (int) ticks;
		flashReplay$localPlayerPartialTick = ticks - localPlayerTicks;
		if (!flashReplay$overridingLocalPlayerTimer || this.level == null || this.player == null) {
			return;
		}
		localPlayerTicks = MinecraftReplayRunLoopBridge.clampLocalPlayerTicks(localPlayerTicks);
		for (int i = 0; i < localPlayerTicks && !this.player.isRemoved() && !this.player.isPassenger(); i++) {
			this.level.tickNonPassenger(this.player);
		}
	}

	/**
	 * Replay pacing: the client's tick target follows the replay's tick rate, its keyframed
	 * speed and freeze windows.
	 */
	@Inject(method = "getTickTargetMillis", at = @At("HEAD"), cancellable = true)
	private void flashReplay$replayTickTargetMillis(float defaultValue, CallbackInfoReturnable<Float> cir) {
		ReplayServer replayServer = FlashReplay.getReplayServer();
		if (replayServer == null) {
			flashReplay$overridingLocalPlayerTimer = false;
			return;
		}
		MinecraftReplayTickrateBridge.TickTargetResult result;
		EditorState state = replayServer.getEditorState();
		if (this.level == null) {
			result = MinecraftReplayTickrateBridge.replayWithoutLevel(flashReplay$freezeState);
		} else if (replayServer.replayPaused || state == null) {
			result = MinecraftReplayTickrateBridge.pausedOrMissingEditor(
					flashReplay$freezeState,
					this.level.tickRateManager()::runsNormally,
					this.level.tickRateManager()::millisecondsPerTick
			);
		} else {
			double partialReplayTick = replayServer.getPartialReplayTick();
			flashReplay$tickrateCapture.resetPlaybackState();
			state.applyKeyframes(flashReplay$tickrateCapture, (float) partialReplayTick);
			// The server plays at the keyframed speed scaled by the editor's speed, the same rate
			// the client paces its ticks at below.
			replayServer.setDesiredTickRate(flashReplay$tickrateCapture.tickrate() * replayServer.getDesiredTickRate(true) / SharedConstants.TICKS_PER_SECOND, false);
			result = MinecraftReplayTickrateBridge.activeReplay(
					flashReplay$freezeState,
					this.deltaTracker != null,
					this.level.tickRateManager()::runsNormally,
					partialReplayTick,
					flashReplay$clientTickCount,
					this.deltaTracker == null ? 0.0 : this.deltaTracker.getGameTimeDeltaPartialTick(true),
					flashReplay$tickrateCapture.tickrate(),
					flashReplay$tickrateCapture.frozen(),
					flashReplay$tickrateCapture.frozenDelay(),
					() -> replayServer.getDesiredTickRate(true)
			);
		}
		flashReplay$freezeState = result.freezeState();
		if (result.frozenTicksToRun() > 0 && this.level != null) {
			this.level.tickRateManager().setFrozenTicksToRun(result.frozenTicksToRun());
		}
		float tickTargetMillis = result.tickTargetMillis() == null ? defaultValue : result.tickTargetMillis();
		flashReplay$overridingLocalPlayerTimer = MinecraftReplayRunLoopBridge.shouldOverrideLocalPlayerTimer(
				FlashReplay.isExporting(),
				this.level != null,
				this.player != null,
				this.player != null && this.player.isPassenger(),
				this.player != null && this.player.isRemoved(),
				tickTargetMillis
		);
		if (result.tickTargetMillis() != null) {
			cir.setReturnValue(result.tickTargetMillis());
		}
	}

	/**
	 * Tracks entering and leaving a replay, and keeps the editor camera in first person on the
	 * local player while the editor is open.
	 */
	@Inject(method = "tick", at = @At("HEAD"))
	private void flashReplay$tickReplayState(CallbackInfo ci) {
		flashReplay$clientTickCount++;
		boolean inReplay = FlashReplay.isInReplay();
		if (MinecraftReplayTickBridge.enteredReplay(flashReplay$wasInReplay, inReplay)
				|| MinecraftReplayTickBridge.leftReplay(flashReplay$wasInReplay, inReplay)) {
			flashReplay$freezeState = MinecraftReplayTickrateBridge.FreezeState.reset();
			flashReplay$overridingLocalPlayerTimer = false;
			// Payload failure counts and their log caps are kept per replay.
			ReplayCustomPayloadFailurePolicy.resetDiagnostics();
		}
		flashReplay$wasInReplay = inReplay;
		if (MinecraftReplayTickBridge.shouldForceFirstPerson(
				inReplay,
				// No option turns the first-person cancel off.
				false,
				ReplayUI.isActive(),
				this.player != null,
				this.player != null && getCameraEntity() == this.player,
				this.options.getCameraType() == CameraType.FIRST_PERSON
		)) {
			this.options.setCameraType(CameraType.FIRST_PERSON);
		}
	}
}
