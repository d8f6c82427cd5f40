/*
 * Wraps ImGui popup, modal and tooltip calls, adding fixed window flags and recording in
 * ImGuiHelper.closeableModalOnTop whether the most recently begun popup is a closeable modal.
 * endPopupModalCloseable reads that flag together with closeableModalOnTopLast and
 * ReplayUI.consumeNavClose to decide whether to close the current popup before ending it. It
 * therefore belongs after a successful beginPopupModalCloseable. The tooltip helpers draw only
 * when the preceding item is hovered.
 */
package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

final class ImGuiHelperPopup {
	private ImGuiHelperPopup() {}
	
	static boolean beginPopup(String id) {
		return beginPopup(id, 0);
	}
	static boolean beginPopup(String id, int imGuiWindowFlags) {
		// NoMove and NoSavedSettings are OR-ed in, so callers can add flags but cannot turn these
		// two off.
		imGuiWindowFlags |= ImGuiWindowFlags.NoMove | ImGuiWindowFlags.NoSavedSettings;
		if (ImGui.beginPopup(id, imGuiWindowFlags)) {
			// Marks the popup now on top as not closeable, which endPopupModalCloseable checks.
			ImGuiHelper.closeableModalOnTop = false;
			return true;
		} else {
			return false;
		}
	}
	static boolean beginPopupModal(String id) {
		return beginPopupModal(id, 0);
	}
	static boolean beginPopupModal(String id, int imGuiWindowFlags) {
		imGuiWindowFlags |= ImGuiWindowFlags.NoSavedSettings;
		if (ImGui.beginPopupModal(id, imGuiWindowFlags)) {
			ImGuiHelper.closeableModalOnTop = false;
			return true;
		} else {
			return false;
		}
	}
	static boolean beginPopupModalCloseable(String id) {
		return beginPopupModalCloseable(id, 0);
	}
	static boolean beginPopupModalCloseable(String id, int imGuiWindowFlags) {
		// A fresh ImBoolean(true) means the caller cannot read whether the close button was
		// pressed.
		return beginPopupModalCloseable(id, new ImBoolean(true), imGuiWindowFlags);
	}
	static boolean beginPopupModalCloseable(String id, ImBoolean open, int imGuiWindowFlags) {
		imGuiWindowFlags |= ImGuiWindowFlags.NoSavedSettings;
		if (ImGui.beginPopupModal(id, open, imGuiWindowFlags)) {
			ImGuiHelper.closeableModalOnTop = true;
			return true;
		} else {
			return false;
		}
	}
	static void endPopupModalCloseable() {
		// Closes only when the current and last-frame flags both show a closeable modal on top and
		// a nav close is consumed. closeCurrentPopup must run before endPopup, while this popup is
		// still current.
		if (ImGuiHelper.closeableModalOnTop && ImGuiHelper.closeableModalOnTopLast && ReplayUI.consumeNavClose()) {
			ImGui.closeCurrentPopup();
		}
		ImGui.endPopup();
	}
	
	static void helpMarker(String message) {
		ImGui.textDisabled("(?)");
		tooltip(message);
	}
	static void tooltip(String message) {
		tooltip(message, 0);
	}
	static void tooltip(String message, int imGuiHoveredFlags) {
		if (ImGui.isItemHovered(imGuiHoveredFlags)) {
			drawTooltip(message);
		}
	}
	static void drawTooltip(String message) {
		ImGui.beginTooltip();
		// Wrap width is 35 font heights, for example 35 * 13 = 455 pixels at a 13-pixel font.
		ImGui.pushTextWrapPos(ImGui.getFontSize() * 35.0f);
		ImGui.textUnformatted(message);
		ImGui.popTextWrapPos();
		ImGui.endTooltip();
	}
	
	static void disabledMenuItem(String label, String disabledMessage) {
		ImGui.beginDisabled();
		ImGui.menuItem(label);
		ImGui.endDisabled();
		// show the tooltip even though the item is disabled
		tooltip(disabledMessage, ImGuiHoveredFlags.AllowWhenDisabled);
	}
}
