/*
 * Draws the render-filter window and places it when it opens. Everything is gated behind a
 * one-time signature checkbox stored in config. Once signed, the window shows the entity or
 * particle tab for the current editor state. The selected tab index lives in a static field, so it
 * persists across frames and reopenings. Every path after begin calls end exactly once.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUITabs;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

public class RenderFilterWindow {

	private static final String[] TAB_GLYPHS = {"\ue91d", "\ue3ea"};

	private static int activeTab = 0;

	public static void render(ImBoolean open, boolean newlyOpened) {
		if (newlyOpened) {
			ImGuiViewport viewport = ImGui.getMainViewport();
			FloatingWorkbenchLayout.Rect rect = FloatingWorkbenchLayout.renderFilter(FloatingWorkbenchLayout.from(viewport), ReplayUI.getUiScale());
			// Appearing applies position and size only when the window appears, so later user
			// moves and resizes are kept.
			ImGui.setNextWindowPos(rect.x(), rect.y(), ImGuiCond.Appearing, 0, 0);
			ImGui.setNextWindowSize(rect.width(), rect.height(), ImGuiCond.Appearing);
		}
		ImGui.setNextWindowSizeConstraints(250, 50, 5000, 5000);
		int flags = ImGuiWindowFlags.NoFocusOnAppearing;
		String title = I18n.get("flashreplay.render_filter");
		// Text after ### forms the ImGui id, so the translated title can change without changing
		// the window's identity.
		if (ImGui.begin(title + "###Render Filter", open, flags)) {
			FlashReplayConfigV1 config = FlashReplay.getConfig();
			if (!config.internal.signedRenderFilter) {
				String name = Minecraft.getInstance().getGameProfile().name();
				ImGui.pushTextWrapPos(ReplayUI.scaleUi(300));
				ImGui.textWrapped(I18n.get("flashreplay.render_filter_affirmation", name));
				// The checkbox is always drawn unchecked. A true result sets the flag and
				// schedules a save, so the tabs show from the next frame on.
				if (ReplayUICheckbox.render("##SignRenderFilter", I18n.get("flashreplay.render_filter_sign", name), false)) {
					config.internal.signedRenderFilter = true;
					config.delayedSaveToDefaultFolder();
				}
				ImGui.popTextWrapPos();
				ImGui.end();
				return;
			}

			EditorState editorState = EditorStateManager.getCurrent();
			if (editorState == null) {
				ImGui.end();
				return;
			}

			String[] labels = {I18n.get("flashreplay.entities"), I18n.get("flashreplay.particles")};
			activeTab = ReplayUITabs.render("##RenderFilterTabs", labels, TAB_GLYPHS, activeTab);
			// Index 1 shows particles; any other value falls back to entities.
			if (activeTab == 1) {
				RenderFilterParticlesTab.render(editorState);
			} else {
				RenderFilterEntitiesTab.render(editorState);
			}
		}
		ImGui.end();
	}
}
