package com.mivefen.flashreplay.state;

import java.util.List;
import java.util.Objects;

/**
 * One undoable edit: the steps that undo it, the steps that (re)do it, and the text shown for it.
 * Both step lists run in their own order.
 */
public record EditorSceneHistoryEntry(List<EditorSceneHistoryAction> undo, List<EditorSceneHistoryAction> redo, String description) {
    public EditorSceneHistoryEntry {
        undo = List.copyOf(undo);
        redo = List.copyOf(redo);
        description = Objects.requireNonNullElse(description, "");
    }
}
