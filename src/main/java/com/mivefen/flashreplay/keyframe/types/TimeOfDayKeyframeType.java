/*
 * Defines the time-of-day keyframe type as a singleton created only through its popup. When the
 * popup is created, its draft is seeded once with the editor's override time if one is set,
 * otherwise with the loaded level's time within the current day. Each render edits that value in
 * an integer field and returns a keyframe holding it only in the frame Add is pressed, and null
 * otherwise. The entered value is passed on as typed, with no clamping or wrapping.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTimeOfDay;
import com.mivefen.flashreplay.keyframe.impl.TimeOfDayKeyframe;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class TimeOfDayKeyframeType implements KeyframeType<TimeOfDayKeyframe> {

	public static final TimeOfDayKeyframeType INSTANCE = new TimeOfDayKeyframeType();

	private static final String TYPE_ID = "TIME_OF_DAY";
	private static final String NAME_KEY = "flashreplay.keyframe.time_of_day";
	private static final String ICON = "\uE518";
	private static final String TIME_LABEL_KEY = "flashreplay.time";
	private static final String ADD_LABEL_KEY = "flashreplay.add";

	private TimeOfDayKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeTimeOfDay.class;
	}

	@Nullable
	@Override
	public String icon() {
		return ICON;
	}

	@Override
	public String name() {
		return I18n.get(NAME_KEY);
	}

	@Override
	public String id() {
		return TYPE_ID;
	}

	@Nullable
	@Override
	public TimeOfDayKeyframe createDirect() {
		return null;
	}

	@Override
	public KeyframeCreatePopup<TimeOfDayKeyframe> createPopup() {
		// Seeded when the popup is created, not on every render, so later changes to the world
		// time do not overwrite what the user typed.
		var draft = TimeOfDayPopupDraft.fromRuntime();
		return () -> renderCreatePopup(draft);
	}

	@Nullable
	private static TimeOfDayKeyframe renderCreatePopup(TimeOfDayPopupDraft draft) {
		ImGuiHelper.inputInt(I18n.get(TIME_LABEL_KEY), draft.input());
		if (ImGui.button(I18n.get(ADD_LABEL_KEY))) {
			// Returning here skips drawing the Cancel button for that frame.
			return draft.buildKeyframe();
		}
		ImGui.sameLine();
		if (ImGui.button(I18n.get("gui.cancel"))) {
			ImGui.closeCurrentPopup();
		}
		return null;
	}

	static final class TimeOfDayPopupDraft {

		/**
		 * A Minecraft day lasts 24000 ticks.
		 */
		private static final int DAY_LENGTH = 24000;

		private final int[] input;

		private TimeOfDayPopupDraft(int initialTime) {
			this.input = new int[]{initialTime};
		}

		static TimeOfDayPopupDraft fromInitialTime(int initialTime) {
			return new TimeOfDayPopupDraft(initialTime);
		}

		static TimeOfDayPopupDraft fromRuntime() {
			return fromInitialTime(resolveInitialTime(currentOverrideTime(), currentLevelDayTime()));
		}

		// A negative override means none is set; fall back to the level's time within the current day.
		static int resolveInitialTime(long overrideTime, long levelDayTime) {
			// Examples: override 13000 gives 13000; override -1 with level day time 30000 gives
			// 6000; floorMod keeps the result in 0..23999 even when the day time is negative.
			return overrideTime >= 0L ? (int) overrideTime : Math.floorMod(levelDayTime, DAY_LENGTH);
		}

		int[] input() {
			return input;
		}

		int currentTime() {
			return input[0];
		}

		TimeOfDayKeyframe buildKeyframe() {
			// Not wrapped into a single day, so a typed 30000 is stored as 30000.
			return new TimeOfDayKeyframe(currentTime());
		}

		private static long currentOverrideTime() {
			var editorState = EditorStateManager.getCurrent();
			// With no editor state, -1 is returned, and resolveInitialTime reads it as no
			// override.
			return editorState == null ? -1L : editorState.replayVisuals.overrideTimeOfDay;
		}

		private static long currentLevelDayTime() {
			var level = Minecraft.getInstance().level;
			// With no level loaded, the fallback time is 0, so the draft starts at 0.
			return level == null ? 0L : level.getDayTime();
		}
	}
}
