package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;
import com.mivefen.flashreplay.keyframe.impl.TimelapseKeyframe;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * A timelapse track sets the replay speed between its keyframes, so it counts as a speed source
 * for the real-time mapping and export pacing.
 */
public final class TimelapseKeyframeType implements KeyframeType<TimelapseKeyframe> {

	public static final TimelapseKeyframeType INSTANCE = new TimelapseKeyframeType();

	private static final String TYPE_ID = "TIMELAPSE";
	private static final String NAME_KEY = "flashreplay.keyframe.timelapse";
	private static final String ICON = "\uE422";

	private TimelapseKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeTickrate.class;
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

	/**
	 * The first keyframe of a track is seeded by the timeline; later ones ask for their output
	 * time in the popup.
	 */
	@Nullable
	@Override
	public TimelapseKeyframe createDirect() {
		return null;
	}

	@Override
	public KeyframeCreatePopup<TimelapseKeyframe> createPopup() {
		int[] ticks = {100};
		return () -> {
			ImGuiHelper.inputInt(I18n.get("flashreplay.ticks"), ticks);
			if (ImGui.button(I18n.get("flashreplay.add"))) {
				return new TimelapseKeyframe(ticks[0]);
			}
			ImGui.sameLine();
			if (ImGui.button(I18n.get("gui.cancel"))) {
				ImGui.closeCurrentPopup();
			}
			return null;
		};
	}

	@Override
	public boolean allowChangingInterpolationType() {
		return false;
	}
}
