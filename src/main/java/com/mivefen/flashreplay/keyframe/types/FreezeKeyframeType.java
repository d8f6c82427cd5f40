/*
 * Defines the freeze keyframe type as a singleton that can only be created through its popup,
 * since createDirect returns null. createPopup builds one draft holding the frozen flag and the
 * delay, and the returned lambda captures it, so edits survive from one frame's render to the
 * next. Each render draws the checkbox and the delay scrubber, clamps the delay to 0..10, and
 * returns a keyframe only in the frame the Add button is pressed; every other frame returns null.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFreeze;
import com.mivefen.flashreplay.keyframe.impl.FreezeKeyframe;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImBoolean;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class FreezeKeyframeType implements KeyframeType<FreezeKeyframe> {

	public static final FreezeKeyframeType INSTANCE = new FreezeKeyframeType();

	private static final String TYPE_ID = "FREEZE";
	private static final String ICON = "\uEB3B";
	private static final String NAME_KEY = "flashreplay.keyframe.freeze";
	private static final String FROZEN_LABEL_KEY = "flashreplay.frozen";
	private static final String DELAY_LABEL_KEY = "flashreplay.delay";
	private static final String DELAY_TOOLTIP_KEY = "flashreplay.freeze_delay_tooltip";
	private static final String ADD_LABEL_KEY = "flashreplay.add";
	private static final String CANCEL_LABEL_KEY = "gui.cancel";

	private FreezeKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeFreeze.class;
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
	public FreezeKeyframe createDirect() {
		// Always null, so this type offers no keyframe without going through createPopup.
		return null;
	}

	@Override
	public KeyframeCreatePopup<FreezeKeyframe> createPopup() {
		// One draft per popup, captured by the lambda below, so checkbox and delay values persist
		// across frames instead of resetting each render.
		var draft = FreezePopupDraft.defaults();
		return () -> renderCreatePopup(draft);
	}

	@Nullable
	private static FreezeKeyframe renderCreatePopup(FreezePopupDraft draft) {
		ImGui.checkbox(I18n.get(FROZEN_LABEL_KEY), draft.frozen());
		ImGuiHelper.scrubInt(
			I18n.get(DELAY_LABEL_KEY),
			draft.delay(),
			FreezePopupDraft.DELAY_SCRUB_SPEED,
			FreezePopupDraft.MIN_DELAY,
			FreezePopupDraft.MAX_DELAY,
			"%d"
		);
		ImGuiHelper.tooltip(I18n.get(DELAY_TOOLTIP_KEY));
		// Writes the clamped delay back into the shared array, e.g. 15 becomes 10 and -3 becomes
		// 0, so the field shows the value buildKeyframe will use.
		draft.clampDelay();

		FreezeKeyframe created = null;
		if (ImGui.button(I18n.get(ADD_LABEL_KEY))) {
			created = draft.buildKeyframe();
		}
		ImGui.sameLine();
		// Cancel closes the popup and leaves the result null; Add does not close the popup here.
		if (ImGui.button(I18n.get(CANCEL_LABEL_KEY))) {
			ImGui.closeCurrentPopup();
		}
		return created;
	}

	static final class FreezePopupDraft {

		static final int MIN_DELAY = 0;
		static final int MAX_DELAY = 10;
		static final float DELAY_SCRUB_SPEED = 0.1f;

		private final ImBoolean frozen;
		/**
		 * A one-element array acts as the mutable int reference handed to scrubInt, which edits
		 * index 0 in place.
		 */
		private final int[] delay;

		private FreezePopupDraft(boolean initialFrozen, int initialDelay) {
			this.frozen = new ImBoolean(initialFrozen);
			// The initial delay is clamped, so a draft from of(true, 20) starts at 10.
			this.delay = new int[]{clamp(initialDelay)};
		}

		static FreezePopupDraft defaults() {
			return new FreezePopupDraft(false, MIN_DELAY);
		}

		static FreezePopupDraft of(boolean initialFrozen, int initialDelay) {
			return new FreezePopupDraft(initialFrozen, initialDelay);
		}

		ImBoolean frozen() {
			return frozen;
		}

		int[] delay() {
			return delay;
		}

		boolean isFrozen() {
			return frozen.get();
		}

		int clampedDelay() {
			return clamp(delay[0]);
		}

		void clampDelay() {
			this.delay[0] = clampedDelay();
		}

		FreezeKeyframe buildKeyframe() {
			return new FreezeKeyframe(isFrozen(), clampedDelay());
		}

		private static int clamp(int value) {
			// Examples: -2 gives 0, 7 stays 7, 12 gives 10.
			return value < MIN_DELAY ? MIN_DELAY : Math.min(value, MAX_DELAY);
		}
	}
}
