/*
 * Registers the audio keyframe type: its change class, localized name, icon and id. It also
 * supplies a creation popup that turns a typed file path into an AudioKeyframe. There is no direct
 * creation, because a keyframe needs a path, and the interpolation type cannot be changed.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangePlayAudio;
import com.mivefen.flashreplay.keyframe.impl.AudioKeyframe;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImString;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Imported audio. An audio keyframe covers the timeline for the file's length, so keyframes that
 * start left of the view are still drawn, and the last one is never replayed from its start.
 */
public final class AudioKeyframeType implements KeyframeType<AudioKeyframe> {

	public static final AudioKeyframeType INSTANCE = new AudioKeyframeType();

	private static final String TYPE_ID = "AUDIO";
	private static final String NAME_KEY = "flashreplay.keyframe.audio";
	private static final String ICON = "\uE3A1";

	private AudioKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangePlayAudio.class;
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
	public AudioKeyframe createDirect() {
		return null;
	}

	@Override
	public KeyframeCreatePopup<AudioKeyframe> createPopup() {
		// Created once per popup and captured by the returned lambda, so the typed text persists
		// across calls of the lambda.
		ImString pathInput = ImGuiHelper.createResizableImString("");
		return () -> {
			ImGui.inputText(I18n.get("flashreplay.path"), pathInput);
			if (ImGui.button(I18n.get("flashreplay.add"))) {
				// A path that cannot be parsed leaves the popup open and falls through to return
				// null, as if nothing had been pressed.
				Path path = parsePath(ImGuiHelper.getString(pathInput));
				if (path != null) {
					return new AudioKeyframe(path);
				}
			}
			ImGui.sameLine();
			if (ImGui.button(I18n.get("gui.cancel"))) {
				ImGui.closeCurrentPopup();
			}
			return null;
		};
	}

	/**
	 * Example: a pasted "a b.ogg" with surrounding spaces and quotes becomes a b.ogg. A lone quote
	 * is kept because of the length check. Blank input and text that Path.of rejects give null,
	 * and the file is not checked for existence.
	 */
	@Nullable
	private static Path parsePath(String text) {
		// Surrounding quotes, as a pasted "Copy as path" carries them, are dropped.
		String trimmed = text.trim();
		if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
			trimmed = trimmed.substring(1, trimmed.length() - 1);
		}
		if (trimmed.isEmpty()) {
			return null;
		}
		try {
			return Path.of(trimmed);
		} catch (InvalidPathException ignored) {
			return null;
		}
	}

	@Override
	public boolean allowChangingInterpolationType() {
		return false;
	}

	@Override
	public boolean neverApplyLastKeyframe() {
		return true;
	}

	@Override
	public boolean cullKeyframesInTimelineToTheLeft() {
		return false;
	}
}
