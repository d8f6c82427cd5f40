/*
 * Registers the speed keyframe type, whose keyframes produce KeyframeChangeTickrate, and creates
 * them only through a popup with a speed control.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeTickrate;
import com.mivefen.flashreplay.keyframe.impl.TickrateKeyframe;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Speed ramps. The popup asks for a speed factor (1 = normal); the keyframe stores it as ticks per
 * second (factor * 20).
 */
public final class SpeedKeyframeType implements KeyframeType<TickrateKeyframe> {

	public static final SpeedKeyframeType INSTANCE = new SpeedKeyframeType();

	private static final String TYPE_ID = "SPEED";
	private static final String NAME_KEY = "flashreplay.keyframe.speed";
	private static final String ICON = "\uE9E4";
	private static final float TICKS_PER_SECOND = 20.0f;

	private SpeedKeyframeType() {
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

	@Nullable
	@Override
	public TickrateKeyframe createDirect() {
		return null;
	}

	@Override
	public KeyframeCreatePopup<TickrateKeyframe> createPopup() {
		// The array is made once per popup and captured by the lambda, so the chosen speed
		// persists across calls; it starts at 1.
		float[] speed = {1.0f};
		return () -> {
			// Shown with two decimals and an x, for example 1.00x.
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.speed"), speed, 0.01f, 0.01f, 100.0f, "%.2fx");
			if (ImGui.button(I18n.get("flashreplay.add"))) {
				// A speed of 2.5x is stored as 2.5 * 20 = 50 ticks per second.
				return new TickrateKeyframe(speed[0] * TICKS_PER_SECOND);
			}
			ImGui.sameLine();
			if (ImGui.button(I18n.get("gui.cancel"))) {
				ImGui.closeCurrentPopup();
			}
			return null;
		};
	}
}
