package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.editor.ui.ReplayUISlider;
import com.mivefen.flashreplay.keyframe.impl.FogKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.visuals.ReplayFogPolicy;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

/**
 * The fog override section of the Visuals window: an override-fog toggle driving Fog Start/End
 * sliders, a separately-gated override-fog-colour toggle with a colour-picker popup, and a
 * keyframe button recording the current values as a replay keyframe. Start/end edits go through
 * {@link ReplayFogPolicy}.
 */
final class VisualsFog {
	private VisualsFog() {
		// static-only
	}

	/**
	 * The fog keyframe the Add-keyframe button appends: the override's start/end (normalized through
	 * {@link ReplayFogPolicy}) plus, when the fog-colour override is active, its RGB, otherwise the
	 * fallback fog colour.
	 */
	static FogKeyframe buildKeyframe(ReplayVisuals visuals) {
		// Start and end go through ReplayFogPolicy.normalize rather than being stored raw.
		ReplayFogPolicy.FogInterval interval = ReplayFogPolicy.normalize(visuals.overrideFogStart, visuals.overrideFogEnd);
		// The keyframe gets a new array, so later picker edits to fogColour never alter a recorded
		// keyframe.
		float[] colour = visuals.overrideFogColour
				? new float[]{visuals.fogColour[0], visuals.fogColour[1], visuals.fogColour[2]}
				: liveFogColour();
		return new FogKeyframe(interval.start(), interval.end(), colour);
	}

	static void render(EditorState editorState, ReplayServer replayServer, ReplayVisuals visuals) {
		if (ReplayUICheckbox.render("##Visuals_Fog_OverrideFog", I18n.get("flashreplay.visuals.overrides.override_fog"), visuals.overrideFog)) {
			visuals.overrideFog = !visuals.overrideFog;
			editorState.markDirty();
		}
		// The button shows when either override is on. The keyframe always carries both the
		// interval and a colour.
		if (visuals.overrideFog || visuals.overrideFogColour) {
			if (VisualsInlineControls.keyframeButton("FogKeyframe")) {
				VisualsWindow.addKeyframe(editorState, replayServer, buildKeyframe(visuals));
			}
			ImGuiHelper.tooltip(I18n.get("flashreplay.add_fog_keyframe"));
		}

		if (ReplayUICheckbox.render("##Visuals_Fog_OverrideColour", I18n.get("flashreplay.visuals.overrides.override_fog_colour"), visuals.overrideFogColour)) {
			visuals.overrideFogColour = !visuals.overrideFogColour;
			if (visuals.overrideFogColour) {
				// Seed the override with the fallback fog colour when it is switched on.
				float[] colour = liveFogColour();
				// The values are copied into the existing fogColour array, the one the colour
				// picker edits in place.
				visuals.fogColour[0] = colour[0];
				visuals.fogColour[1] = colour[1];
				visuals.fogColour[2] = colour[2];
			}
			editorState.markDirty();
		}

		if (VisualsLayout.beginPropertyGrid("##Visuals_Fog_Grid")) {
			// Start/End sliders always render over 0–512 but are disabled while the distance
			// override is off.
			boolean distanceOn = visuals.overrideFog;
			ReplayUIPropertyGrid.row(I18n.get("flashreplay.fog_start"), () -> {
				float result = ReplayUISlider.render("##Visuals_Fog_Start", "", visuals.overrideFogStart, 0f, 512f, "%.0f b", VisualsLayout.controlWidth(), distanceOn);
				if (distanceOn && ReplayUISlider.changed(result)) {
					// The fog policy resolves the edited start against the current end.
					ReplayFogPolicy.FogInterval interval = ReplayFogPolicy.editStart(result, visuals.overrideFogEnd);
					// Both fields are written back, because the returned interval may move either
					// bound.
					visuals.overrideFogStart = interval.start();
					visuals.overrideFogEnd = interval.end();
					editorState.markDirty();
				}
			});
			ReplayUIPropertyGrid.row(I18n.get("flashreplay.fog_end"), () -> {
				float result = ReplayUISlider.render("##Visuals_Fog_End", "", visuals.overrideFogEnd, 0f, 512f, "%.0f b", VisualsLayout.controlWidth(), distanceOn);
				if (distanceOn && ReplayUISlider.changed(result)) {
					// The fog policy resolves the edited end against the current start.
					ReplayFogPolicy.FogInterval interval = ReplayFogPolicy.editEnd(visuals.overrideFogStart, result);
					visuals.overrideFogStart = interval.start();
					visuals.overrideFogEnd = interval.end();
					editorState.markDirty();
				}
			});
			if (visuals.overrideFogColour) {
				ReplayUIPropertyGrid.row(I18n.get("flashreplay.visuals.overrides.fog_colour"), () -> renderFogColourSwatch(editorState, visuals));
			}
			ReplayUIPropertyGrid.end();
		}
	}

	/**
	 * The fog-colour swatch; clicking it opens a popup with a colour picker that edits the override
	 * colour in place.
	 */
	private static void renderFogColourSwatch(EditorState editorState, ReplayVisuals visuals) {
		if (ImGui.colorButton(I18n.get("flashreplay.visuals.overrides.fog_colour"), visuals.fogColour[0], visuals.fogColour[1], visuals.fogColour[2], 1.0f)) {
			// This popup id must match the beginPopup id below or the picker never opens.
			ImGui.openPopup("##EditFogColour");
		}
		if (ImGui.beginPopup("##EditFogColour")) {
			if (ImGui.colorPicker3(I18n.get("flashreplay.visuals.overrides.fog_colour"), visuals.fogColour)) {
				editorState.markDirty();
			}
			ImGui.endPopup();
		}
	}

	/** The fallback fog colour: neutral grey. */
	private static float[] liveFogColour() {
		// A new array is returned on each call, so callers may keep or copy from it.
		return new float[]{0.5f, 0.5f, 0.5f};
	}
}
