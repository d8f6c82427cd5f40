/*
 * Each frame reads the actor's action track under the editor state's read lock into a row list,
 * then draws the add button and one row per keyframe. Adding builds a history entry inside
 * ActorSceneAccess.mutate, deleting goes through ActorCommandHistory, and editing opens
 * KeyframeEditWindow with the track index and tick. A static flag records that a full render
 * happened; it is cleared and read through the two methods at the end.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorAction;
import com.mivefen.flashreplay.actor.ActorActionInspector;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.windows.KeyframeEditWindow;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.types.ActorActionKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;

import java.util.List;

import net.minecraft.client.resources.language.I18n;

/**
 * The ACTION KEYFRAMES card of the Actor Studio editor tab: the selected actor's action keyframes
 * with their tick and action, a button that adds one at the playhead, and per row an edit button
 * (opens the keyframe editor) and a delete button.
 */
public final class ActorActionInspectorSection {
    private ActorActionInspectorSection() {}

    private static boolean runtimeSmokeRenderedActionInspector;

    public static void render(EditorState editorState, Actor actor) {
        // Returns before the flag is set, so a missing actor or track set leaves it unchanged.
        if (editorState == null || actor == null || actor.tracks == null) {
            return;
        }
        // May be negative when the actor has no action track yet; rows are then empty, but the add
        // button still shows and creates the track on first use.
        int trackIndex = actor.tracks.actionTrackIndex;
        List<ActorActionInspector.Entry> rows = snapshotRows(editorState, trackIndex);
        // Read once so the button label and the tick of the added keyframe agree.
        int tick = ActorPanelState.currentTick();

        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.actions.add_at_playhead", tick) + "##ActorActionAdd")) {
            addActionKeyframe(editorState, actor, tick);
        }
        if (rows.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.actions.empty"));
        }
        for (ActorActionInspector.Entry row : rows) {
            // Ticks are unique within a track, so scoping by tick keeps each row's identical Edit
            // and Delete labels apart.
            ImGui.pushID("actor_action_" + row.tick());
            // Only CUSTOM rows with a non-empty type show that type; other actions, EF_ANIMATION
            // included, show the localized action label.
            String action = row.action() == ActorAction.CUSTOM && !row.customType().isEmpty()
                    ? row.customType() : ActorActionEditor.actionLabel(row.action());
            ImGui.textUnformatted(I18n.get("flashreplay.actor.actions.row", row.tick(), action));
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.actions.edit"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.actions.edit"))) {
                KeyframeEditWindow.open(trackIndex, row.tick());
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.actions.delete"));
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.actions.delete"))) {
                // Removal is keyed by actor id and tick, not by the track index read above.
                ActorCommandHistory.removeActorActionKeyframe(editorState, actor.actorId, row.tick(),
                        I18n.get("flashreplay.actor.actions.deleted", row.tick()));
            }
            ImGui.popID();
        }
        runtimeSmokeRenderedActionInspector = true;
    }

    /** The action keyframes of the track, in tick order, read under the scene lock. */
    private static List<ActorActionInspector.Entry> snapshotRows(EditorState editorState, int trackIndex) {
        if (trackIndex < 0) {
            return List.of();
        }
        // The stamp is released in the finally block, so each early return inside try still drops
        // the lock.
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentSceneOrNull(stamp);
            if (scene == null || trackIndex >= scene.keyframeTracks.size()) {
                return List.of();
            }
            return ActorActionInspector.list(scene.keyframeTracks.get(trackIndex));
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Adds a default action keyframe at {@code tick} (creating the action track first if needed)
     * as one undoable step. An existing keyframe at that tick is kept.
     */
    private static void addActionKeyframe(EditorState editorState, Actor actor, int tick) {
        ActorSceneAccess.mutate(editorState, scene -> {
            // Works on the scene's own actor found by id; if it is no longer in the scene the call
            // does nothing.
            Actor live = ActorSceneAccess.find(scene.actors(), actor.actorId);
            if (live == null) {
                return;
            }
            // May add a track, so the index is read only afterwards.
            live.tracks.ensureActionTrack(scene);
            int index = live.tracks.actionTrackIndex;
            // A bad index or a keyframe already at this tick ends the call without pushing any
            // history entry.
            if (index < 0 || index >= scene.keyframeTracks.size()
                    || scene.keyframeTracks.get(index).keyframesByTick.containsKey(tick)) {
                return;
            }
            Keyframe keyframe = ActorActionKeyframeType.INSTANCE.createDirect();
            // Redo sets the new keyframe and undo removes it at the same track and tick, so
            // undoing leaves the track as before the add.
            EditorSceneHistoryAction redo = new EditorSceneHistoryAction.SetKeyframe(ActorActionKeyframeType.INSTANCE, index, tick, keyframe);
            EditorSceneHistoryAction undo = new EditorSceneHistoryAction.RemoveKeyframe(ActorActionKeyframeType.INSTANCE, index, tick);
            scene.push(new EditorSceneHistoryEntry(List.of(undo), List.of(redo), I18n.get("flashreplay.actor.actions.added", tick)));
        });
    }

    /**
     * Clears the flag so a later render can be detected by the check below.
     */
    public static void resetRuntimeSmokeRenderedActionInspector() {
        runtimeSmokeRenderedActionInspector = false;
    }

    public static boolean hasRuntimeSmokeRenderedActionInspector() {
        return runtimeSmokeRenderedActionInspector;
    }
}
