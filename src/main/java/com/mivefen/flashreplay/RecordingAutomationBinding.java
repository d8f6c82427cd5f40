package com.mivefen.flashreplay;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationDetector;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationMarkerFactory;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationPlanner;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationProfile;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationRuntime;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.record.Recorder;

import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffects;

import org.jetbrains.annotations.Nullable;

/**
 * Runs the recording automation of the configured profile once per client tick, outside a replay
 * and while in a world, and carries out what it resolves through the mod's own paths: starting and
 * finishing the recording, the capture keys' clip saves and the recorder's markers.
 */
final class RecordingAutomationBinding {

	/** A fall that hurts: past the three blocks a player falls unhurt. */
	private static final double HIGH_FALL_BLOCKS = 3.0;

	/** Dropped when automation stops running, so the next run starts from a clean detector. */
	@Nullable
	private static RecordingAutomationRuntime runtime;
	/** The planner's clock for cooldowns; it keeps counting across recordings. */
	private static int automationTicks;

	private RecordingAutomationBinding() {}

	static void tick(Minecraft minecraft) {
		FlashReplayConfigV1 loaded = FlashReplay.getConfig();
		LocalPlayer player = minecraft.player;
		if (loaded == null || !loaded.recording.automationEnabled || FlashReplay.isInReplay() || minecraft.level == null
				|| player == null) {
			runtime = null;
			return;
		}
		FlashReplayConfigV1.SubcategoryRecording recording = loaded.recording;
		if (runtime == null) {
			runtime = RecordingAutomationRuntime.withDefaultRules();
		}
		// A missing profile is OFF, as the Capture Hub shows it.
		runtime.setProfile(recording.automationProfile == null ? RecordingAutomationProfile.OFF : recording.automationProfile);
		Recorder recorder = FlashReplay.RECORDER;
		int recordedTicks = recorder == null ? 0 : recorder.getWrittenTicks();
		RecordingAutomationDetector.Sample sample = new RecordingAutomationDetector.Sample(
				recordedTicks,
				System.currentTimeMillis(),
				player.getUUID(),
				player.getName().getString(),
				BuiltInRegistries.ENTITY_TYPE.getKey(player.getType()).toString(),
				player.hasEffect(MobEffects.DARKNESS),
				player.hasEffect(MobEffects.WITHER),
				player.isFullyFrozen(),
				player.fallDistance > HIGH_FALL_BLOCKS,
				player.isUnderWater(),
				player.isPassenger(),
				player.isShiftKeyDown(),
				player.isSprinting(),
				minecraft.level.dimension().identifier().toString(),
				minecraft.screen instanceof AbstractContainerScreen<?>,
				minecraft.screen instanceof PauseScreen,
				recordedTicks,
				recording.automationMaxDurationSeconds * SharedConstants.TICKS_PER_SECOND);
		List<RecordingAutomationPlanner.ResolvedAction> actions = runtime.tick(sample,
				recorder == null ? RecordingAutomationPlanner.RecorderState.IDLE : RecordingAutomationPlanner.RecorderState.RECORDING,
				automationTicks++, false);
		for (RecordingAutomationPlanner.ResolvedAction action : actions) {
			apply(action, recording);
		}
	}

	private static void apply(RecordingAutomationPlanner.ResolvedAction action, FlashReplayConfigV1.SubcategoryRecording recording) {
		switch (action.action()) {
			case START_IF_IDLE, START_THEN_LOCK -> FlashReplay.startRecordingReplay();
			case FINISH_IF_RECORDING -> {
				FlashReplay.finishRecordingReplay();
				tell(recording, Component.translatable("flashreplay.automation.recording_finished", action.ruleId()));
			}
			case SAVE_LAST -> FlashReplay.saveCaptureClip(action.clipSeconds(), CaptureClipRecord.ClipType.SAVE_LAST,
					message -> tell(recording, message));
			case HIGHLIGHT -> FlashReplay.saveCaptureClip(action.clipSeconds(), CaptureClipRecord.ClipType.HIGHLIGHT,
					message -> tell(recording, message));
			case ADD_MARKER -> {
				Recorder recorder = FlashReplay.RECORDER;
				if (recorder != null && recording.eventMarkersEnabled) {
					recorder.addMarker(RecordingAutomationMarkerFactory.toMarker(action));
				}
			}
		}
	}

	/**
	 * Tells the player what a finish or clip action did, the way automationFeedback says.
	 */
	private static void tell(FlashReplayConfigV1.SubcategoryRecording recording, Component message) {
		Minecraft minecraft = Minecraft.getInstance();
		if (recording.automationFeedback == FlashReplayConfigV1.SubcategoryRecording.AutomationFeedback.TOAST) {
			FlashReplay.showToast(FlashReplaySystemToasts.RECORDING_TOAST, FlashReplayTextComponents.FLASH_REPLAY, message);
		} else if (recording.automationFeedback == FlashReplayConfigV1.SubcategoryRecording.AutomationFeedback.CHAT
				&& minecraft.gui != null) {
			minecraft.gui.getChat().addMessage(message);
		}
	}
}
