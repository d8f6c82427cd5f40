/*
 * Defines the weather keyframe kind as a single shared instance that ties its keyframes to weather
 * changes and names itself through a translation key. Keyframes come only from the popup that
 * createPopup returns, which lets the user pick a keyframeable weather mode and then add or
 * cancel. createDirect gives null, and the interpolation type cannot be changed.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeWeather;
import com.mivefen.flashreplay.keyframe.impl.WeatherKeyframe;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class WeatherKeyframeType implements KeyframeType<WeatherKeyframe> {

	/**
	 * The private constructor makes this the only instance.
	 */
	public static final WeatherKeyframeType INSTANCE = new WeatherKeyframeType();

	private static final String TYPE_ID = "WEATHER";
	private static final String NAME_KEY = "flashreplay.keyframe.weather";
	private static final String ICON = "\uEBDB";

	private WeatherKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		// Keyframes of this type take effect as KeyframeChangeWeather changes.
		return KeyframeChangeWeather.class;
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
	public WeatherKeyframe createDirect() {
		// No keyframe can be made without a mode, so creation goes through the popup.
		return null;
	}

	/**
	 * Starts from the weather override in effect, or CLEAR when there is none.
	 */
	@Override
	public KeyframeCreatePopup<WeatherKeyframe> createPopup() {
		EditorState editorState = EditorStateManager.getCurrent();
		// A missing editor state counts as no override.
		WeatherOverride current = editorState == null ? WeatherOverride.NONE : editorState.replayVisuals.overrideWeatherMode;
		// A one-element array lets the popup body change the chosen mode and keep it between
		// draws; both null and NONE start the combo on CLEAR.
		WeatherOverride[] mode = {current == null || current == WeatherOverride.NONE ? WeatherOverride.CLEAR : current};
		// Each draw returns the new keyframe on the draw where Add is pressed, and null otherwise.
		return () -> {
			// The combo's result is written back so the choice survives to the next draw.
			mode[0] = ImGuiHelper.enumCombo(I18n.get("flashreplay.weather"), mode[0], WeatherOverride.keyframeableModes());
			if (ImGui.button(I18n.get("flashreplay.add"))) {
				return new WeatherKeyframe(mode[0]);
			}
			ImGui.sameLine();
			if (ImGui.button(I18n.get("gui.cancel"))) {
				// Cancel only closes the popup and then falls through to return null, so no
				// keyframe is made.
				ImGui.closeCurrentPopup();
			}
			return null;
		};
	}

	/**
	 * Weather keyframes always hold.
	 */
	@Override
	public boolean allowChangingInterpolationType() {
		return false;
	}
}
