/*
 * Holds static state shared by the actor panel: one selection model, the item picker target, and
 * the editor state and scene index the selection belongs to. Every selection change records that
 * context. resetOnContextChange clears the selection, the picker and ActorClipboard once the
 * editor state object or its scene index differs from the recorded one.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

public final class ActorPanelState {
    private ActorPanelState() {}

    public static final ActorSelectionModel SELECTION = new ActorSelectionModel();

    public static UUID selectedActorId() {
        return SELECTION.primary();
    }

    public static List<UUID> selectedActorIds() {
        return SELECTION.selected();
    }

    /**
     * No picker target means a slot of -1 and a null curio key; itemPickerOpen is true when either
     * is set, and closeItemPicker resets both plus the pending-open flag.
     */
    public static int itemPickerSlot = -1;
    public static String itemPickerCurioKey = null;
    public static int itemPickerCount = 1;

    public static boolean pendingOpenPicker = false;

    private static EditorState lastEditorState = null;
    /**
     * Because these start at null and -1, the first resetOnContextChange call always counts as a
     * change.
     */
    private static int lastSceneIndex = -1;

    /**
     * Returns 0 when there is no replay server and clamps a negative replay tick to 0.
     */
    public static int currentTick() {
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer == null) {
            return 0;
        }
        return Math.max(0, replayServer.getReplayTick());
    }

    public static void closeItemPicker() {
        itemPickerSlot = -1;
        itemPickerCurioKey = null;
        pendingOpenPicker = false;
    }

    public static boolean itemPickerOpen() {
        return itemPickerSlot >= 0 || itemPickerCurioKey != null;
    }

    public static void selectActorForCurrentContext(EditorState editorState, UUID actorId) {
        SELECTION.selectOnly(actorId, ActorSelectionModel.Source.LIST);
        closeItemPicker();
        lastEditorState = editorState;
        lastSceneIndex = editorState.getSceneIndex();
    }

    /**
     * Shift takes precedence over ctrl: shift selects a range through the given order, ctrl
     * toggles, and a plain click selects only this actor.
     */
    public static void selectFromList(EditorState editorState, UUID actorId, List<UUID> order, boolean ctrl, boolean shift) {
        if (shift) {
            SELECTION.selectRangeTo(actorId, order, ActorSelectionModel.Source.LIST);
        } else if (ctrl) {
            SELECTION.toggle(actorId, ActorSelectionModel.Source.LIST);
        } else {
            SELECTION.selectOnly(actorId, ActorSelectionModel.Source.LIST);
        }
        closeItemPicker();
        lastEditorState = editorState;
        lastSceneIndex = editorState.getSceneIndex();
    }

    public static void clearSelectionForCurrentContext(EditorState editorState) {
        SELECTION.clear(ActorSelectionModel.Source.COMMAND);
        closeItemPicker();
        lastEditorState = editorState;
        lastSceneIndex = editorState.getSceneIndex();
    }

    public static boolean pruneSelection(Collection<UUID> existingActorIds) {
        return SELECTION.pruneTo(existingActorIds);
    }

    public static void resetOnContextChange(EditorState editorState) {
        int sceneIndex = editorState.getSceneIndex();
        // The editor state is compared by reference, so a different object with the same scene
        // index still triggers a reset.
        if (editorState != lastEditorState || sceneIndex != lastSceneIndex) {
            SELECTION.clear(ActorSelectionModel.Source.RESTORE);
            closeItemPicker();
            ActorClipboard.clear();
            lastEditorState = editorState;
            lastSceneIndex = sceneIndex;
        }
    }
}
