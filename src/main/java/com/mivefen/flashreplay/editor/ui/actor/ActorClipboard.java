package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.lwjgl.glfw.GLFW;

/**
 * The Actor Studio clipboard: the ids of the actors copied or cut. Pasting duplicates them into
 * the current scene through {@link ActorCommandHistory#pasteActors}; a cut also removes the
 * sources in the same undo step, so a cut is pasted once and then the clipboard is empty.
 */
public final class ActorClipboard {
    private ActorClipboard() {}

    private static final List<UUID> storedIds = new ArrayList<>();
    private static boolean storedCut;

    public static void copy(List<UUID> actorIds) {
        store(actorIds, false);
    }

    public static void cut(List<UUID> actorIds) {
        store(actorIds, true);
    }

    private static void store(List<UUID> actorIds, boolean cut) {
        // An empty selection leaves the clipboard as it was.
        if (actorIds == null || actorIds.isEmpty()) {
            return;
        }
        storedIds.clear();
        storedIds.addAll(actorIds);
        storedCut = cut;
    }

    /** @return the ids of the actors created by the paste */
    public static List<UUID> paste(EditorState editorState) {
        if (editorState == null || storedIds.isEmpty()) {
            return List.of();
        }
        List<UUID> created = ActorCommandHistory.pasteActors(editorState, List.copyOf(storedIds), storedCut);
        // The cut sources are gone now, so there is nothing left to paste from.
        if (storedCut) {
            clear();
        }
        return created;
    }

    public static boolean isEmpty() {
        return storedIds.isEmpty();
    }

    public static void clear() {
        storedIds.clear();
        storedCut = false;
    }

    /**
     * Ctrl/Cmd + C, X and V while the actor panel has focus and no text field is being typed in.
     * Copy and cut act on the current selection; a paste selects the pasted actors.
     */
    public static void handleClipboardShortcuts(EditorState editorState, boolean panelFocused) {
        if (!panelFocused || editorState == null || ReplayUI.getIO().getWantTextInput() || !ReplayUI.isCtrlOrCmdDown()) {
            return;
        }
        // Auto-repeat is off, so a held chord acts once per press.
        if (ImGui.isKeyPressed(GLFW.GLFW_KEY_C, false)) {
            copy(ActorPanelState.SELECTION.selected());
        } else if (ImGui.isKeyPressed(GLFW.GLFW_KEY_X, false)) {
            cut(ActorPanelState.SELECTION.selected());
        } else if (ImGui.isKeyPressed(GLFW.GLFW_KEY_V, false) && !isEmpty()) {
            List<UUID> pasted = paste(editorState);
            if (!pasted.isEmpty()) {
                ActorPanelState.SELECTION.selectAll(pasted, ActorSelectionModel.Source.COMMAND);
            } else {
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.toolbar.paste.none"));
            }
        }
    }
}
