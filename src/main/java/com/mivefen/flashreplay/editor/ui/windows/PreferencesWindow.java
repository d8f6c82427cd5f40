/*
 * Forwards the preferences window's open, close and query calls to ImGuiPreferencesSurface, which
 * holds all the state. Toggling reads isOpen first, and render does nothing.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.ui.preferences.ImGuiPreferencesSurface;
import com.mivefen.flashreplay.editor.ui.preferences.PreferencesSurfaceController;

public final class PreferencesWindow {
	private PreferencesWindow() {
	}

	public static void render() {
		// Intentionally empty: the preferences surface is driven through open() and close().
	}

	public static void open() {
		ImGuiPreferencesSurface.open();
	}

	public static void close() {
		ImGuiPreferencesSurface.close();
	}

	public static void toggle() {
		if (isOpen()) {
			close();
		} else {
			open();
		}
	}

	public static boolean isOpen() {
		return ImGuiPreferencesSurface.isOpen();
	}

	public static PreferencesSurfaceController controller() {
		return ImGuiPreferencesSurface.controller();
	}

	/**
	 * The rendered flag is cleared before opening, so hasRuntimeSmokeRendered reports true only
	 * after the surface has been drawn since this call.
	 */
	public static void openDesignSurfaceForRuntimeSmoke() {
		resetRuntimeSmokeRendered();
		open();
	}

	public static void openWithRecordingCaptureExpanded() {
		// The string argument is passed to the surface to expand that named section when it opens.
		ImGuiPreferencesSurface.open("recording_controls");
	}

	public static void resetRuntimeSmokeRendered() {
		ImGuiPreferencesSurface.resetRuntimeSmokeRendered();
	}

	public static boolean hasRuntimeSmokeRendered() {
		return ImGuiPreferencesSurface.hasRuntimeSmokeRendered();
	}

	public static String runtimeSmokeVisibleSections() {
		return ImGuiPreferencesSurface.runtimeVisibleSections();
	}

	public static String runtimeSmokeExpectedSections(StudioMode mode) {
		return ImGuiPreferencesSurface.runtimeExpectedSections();
	}
}
