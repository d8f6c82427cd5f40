/*
 * Provides fog as a keyframe type that is limited to Minecraft handlers and made only through a
 * popup. createPopup fills start, end and colour from defaults, then from the editor's fog
 * overrides where they are enabled. The returned popup edits those captured arrays until Add
 * builds a FogKeyframe from them.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeFog;
import com.mivefen.flashreplay.keyframe.handler.KeyframeHandler;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.keyframe.impl.FogKeyframe;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public class FogKeyframeType implements KeyframeType<FogKeyframe> {
	public static FogKeyframeType INSTANCE = new FogKeyframeType();

	private FogKeyframeType() {
	}

	/**
	 * Accepts MinecraftKeyframeHandler and any subclass of it, and refuses every other handler.
	 */
	@Override
	public boolean supportsHandler(KeyframeHandler handler) {
		return MinecraftKeyframeHandler.class.isAssignableFrom(handler.getClass());
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeFog.class;
	}

	@Nullable
	@Override
	public String icon() {
		return "";
	}

	@Override
	public String name() {
		return I18n.get("flashreplay.keyframe.fog");
	}

	@Override
	public String id() {
		return "FOG";
	}

	@Nullable
	@Override
	public FogKeyframe createDirect() {
		return null;
	}

	@Override
	public KeyframeCreatePopup<FogKeyframe> createPopup() {
		// Defaults are a start of 0, an end of 256 and a grey colour. The distance and colour
		// overrides are checked separately, so either can apply without the other.
		float[] start = new float[] {0.0f};
		float[] end = new float[] {256.0f};
		float[] colour = liveFogColour();
		EditorState editorState = EditorStateManager.getCurrent();
		if (editorState != null) {
			if (editorState.replayVisuals.overrideFog) {
				start[0] = editorState.replayVisuals.overrideFogStart;
				end[0] = editorState.replayVisuals.overrideFogEnd;
			}
			if (editorState.replayVisuals.overrideFogColour) {
				colour[0] = editorState.replayVisuals.fogColour[0];
				colour[1] = editorState.replayVisuals.fogColour[1];
				colour[2] = editorState.replayVisuals.fogColour[2];
			}
		}

		return () -> {
			// Both distances range from 0 to 512 in steps of 0.5, and each is clamped on its own.
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.fog_start"), start, 0.5f, 0.0f, 512.0f, "%.1f");
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.fog_end"), end, 0.5f, 0.0f, 512.0f, "%.1f");
			ImGui.colorPicker3(I18n.get("flashreplay.visuals.overrides.fog_colour"), colour);
			if (ImGui.button(I18n.get("flashreplay.add"))) {
				// The colour is copied into a fresh array, so the keyframe does not share the
				// popup's array, which the picker keeps editing.
				return new FogKeyframe(start[0], end[0], new float[] {colour[0], colour[1], colour[2]});
			}
			ImGui.sameLine();
			if (ImGui.button(I18n.get("gui.cancel"))) {
				ImGui.closeCurrentPopup();
			}
			return null;
		};
	}

	/**
	 * Builds a new array on each call, so each popup gets its own colour buffer that the override
	 * copy and the picker can overwrite.
	 */
	private static float[] liveFogColour() {
		return new float[] {0.5f, 0.5f, 0.5f};
	}
}
