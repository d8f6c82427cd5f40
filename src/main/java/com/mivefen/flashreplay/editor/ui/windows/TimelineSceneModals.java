/*
 * Draws the timeline's scene switcher combo and the popups it opens. Menu items only set per-frame
 * flags. After the combo ends, renderNameModal and renderDeleteSceneModal open their popup when a
 * flag is set and keep drawing it while it stays open. Each change first calls
 * TimelineWindow.upgradeToSceneWrite, re-reads editorSceneStamp when selecting a scene, and then
 * marks the state dirty where needed. One static sceneNameString buffer is shared by the New and
 * Rename popups and is refilled whenever either one opens.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiComboFlags;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.type.ImString;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.resources.language.I18n;

/** Scene switcher combo and its New/Rename/Delete name modals. */
final class TimelineSceneModals {
	private TimelineSceneModals() {}

	private static ImString sceneNameString =null;

	/** Drop the dialog's name buffer (call whenever the window closes/reopens). */
	static void resetModalState() {
		sceneNameString =null;
	}

	static void renderAndHandleSceneModals(float middleX, float lineHeight, float spacingX) {
		EditorState editorState =TimelineWindow.editorState();
		long editorSceneStamp =TimelineWindow.editorSceneStamp();
		EditorScene editorScene =TimelineWindow.editorScene();
		List<EditorScene> scenes =editorState.getScenes(editorSceneStamp);
		boolean openNewScenePopup =false;
		boolean openRenameScenePopup =false;
		boolean openDeleteScenePopup =false;
		ImGui.setNextItemWidth(middleX-ImGui.getCursorPosX()-spacingX);
		ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, 4f, 0f);
		if (ImGui.beginCombo("##SceneSwitcher", editorScene.name, ImGuiComboFlags.HeightLargest)) {
			if (ImGui.menuItem(" " + I18n.get("flashreplay.new_scene"))) {
				openNewScenePopup =true;
			}
			if (ImGui.menuItem(" " + I18n.get("flashreplay.rename"))) {
				openRenameScenePopup =true;
			}
			// Deletion is offered only when another scene would remain and the current scene has
			// no keyframe tracks. Otherwise a disabled item shows which of the two conditions
			// failed.
			boolean deletable =scenes.size()>1&&editorScene.keyframeTracks.isEmpty();
			if (deletable) {
				if (ImGui.menuItem(" " + I18n.get("flashreplay.delete_forever"))) {
					openDeleteScenePopup =true;
				}
			} else {
				String reasonKey =scenes.size()<=1
						? "flashreplay.delete_scene.disabled_last"
						: "flashreplay.delete_scene.disabled_has_tracks";
				ImGuiHelper.disabledMenuItem(" " + I18n.get("flashreplay.delete_forever"), I18n.get(reasonKey));
			}
			ImGui.separator();
			for (int i =0; i<scenes.size(); i++) {
				// Pushing the loop index as the ID keeps scenes with identical names as distinct
				// selectables.
				ImGui.pushID(i);
				boolean selected =i ==editorState.getSceneIndex();
				// Clicking the scene that is already selected does nothing. The stamp is read
				// again after the write upgrade.
				if (ImGui.selectable(scenes.get(i).name, selected)&&!selected) {
					TimelineWindow.upgradeToSceneWrite();
					editorState.setSceneIndex(i, TimelineWindow.editorSceneStamp());
				}
				if (selected) {
					ImGui.setItemDefaultFocus();
				}
				ImGui.popID();
			}
			ImGui.endCombo();
		}
		ImGui.popStyleVar();
		ImGui.dummy(0f, lineHeight /4f);
		// The default name is numbered one past the current count, so with 3 scenes it uses 4. The
		// new scene is appended and selected.
		renderNameModal("##NewScene", openNewScenePopup, I18n.get("flashreplay.default_scene_name", scenes.size()+1), I18n.get("flashreplay.create"), name -> {
			TimelineWindow.upgradeToSceneWrite();
			scenes.add(new EditorScene(name));
			editorState.setSceneIndex(scenes.size()-1, TimelineWindow.editorSceneStamp());
			editorState.markDirty();
		});
		renderNameModal("##RenameScene", openRenameScenePopup, editorScene.name, I18n.get("flashreplay.rename"), name -> {
			TimelineWindow.upgradeToSceneWrite();
			editorScene.name =name;
			editorState.markDirty();
		});
		renderDeleteSceneModal(editorState, editorScene, scenes, openDeleteScenePopup);
	}

	/** Shared name-prompt popup (new scene / rename scene): open → type → commit button or cancel. */
	private static void renderNameModal(String popupId, boolean open, String initialName, String commitLabel,
			Consumer<String> onCommit) {
		if (open) {
			ImGui.openPopup(popupId);
			// The buffer is rebuilt on each open, so text typed in an earlier popup is discarded.
			sceneNameString =ImGuiHelper.createResizableImString(initialName);
		}
		if (ImGui.beginPopup(popupId)) {
			ImGui.inputText(I18n.get("flashreplay.name"), sceneNameString);
			if (ReplayUIButtons.primaryButton(commitLabel)) {
				String name =ImGuiHelper.getString(sceneNameString).trim();
				// A blank or whitespace-only name is ignored, and the popup stays open.
				if (!name.isEmpty()) {
					onCommit.accept(name);
					ImGui.closeCurrentPopup();
				}
			}
			ReplayUIButtons.sameLineIfFits(I18n.get("gui.cancel"));
			if (ReplayUIButtons.secondaryButton(I18n.get("gui.cancel"))) {
				ImGui.closeCurrentPopup();
			}
			ImGui.endPopup();
		}
	}

	private static void renderDeleteSceneModal(EditorState editorState, EditorScene editorScene,
			List<EditorScene> scenes, boolean open) {
		if (open) {
			ImGui.openPopup("##DeleteScene");
		}
		if (ImGui.beginPopup("##DeleteScene")) {
			// The delete conditions are checked again every frame, and the popup closes itself
			// once they no longer hold.
			if (scenes.size()>1&&editorScene.keyframeTracks.isEmpty()) {
				ImGui.textWrapped(I18n.get("flashreplay.delete_scene_confirm1"));
				ImGui.textWrapped(I18n.get("flashreplay.delete_scene_confirm2"));
				ImGui.textWrapped(I18n.get("flashreplay.delete_scene_confirm3"));
				if (ReplayUIButtons.dangerButton(I18n.get("flashreplay.delete_forever"))) {
					TimelineWindow.upgradeToSceneWrite();
					int sceneIndex =editorState.getSceneIndex();
					scenes.remove(sceneIndex);
					// The index changes only when the last scene was removed. Otherwise the same
					// index now refers to the scene that followed.
					if (sceneIndex>=scenes.size()) {
						editorState.setSceneIndex(scenes.size()-1, TimelineWindow.editorSceneStamp());
					}
					editorState.markDirty();
					ImGui.closeCurrentPopup();
				}
				ReplayUIButtons.sameLineIfFits(I18n.get("gui.cancel"));
				if (ReplayUIButtons.secondaryButton(I18n.get("gui.cancel"))) {
					ImGui.closeCurrentPopup();
				}
			} else {
				ImGui.closeCurrentPopup();
			}
			ImGui.endPopup();
		}
	}

}
