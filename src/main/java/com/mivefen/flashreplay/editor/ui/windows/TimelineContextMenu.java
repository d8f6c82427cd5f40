/*
 * Renders the timeline's right-click popups: the keyframe-options popup and the export-range menu.
 * The options popup edits the keyframe under the cursor and applies each edit to the whole
 * selection. renderKeyframeOptionsPopup reads the editing indices, selection, scene and state from
 * TimelineWindow, and calls TimelineWindow.upgradeToSceneWrite before each write. It then calls
 * applyFieldEdit, applyInterpolationChange or applyTickMove, each of which builds undo and redo
 * action lists and commits them through commit as one history entry. The copy-relative flags are
 * static and persist across frames until resetPopupState clears them. createNewKeyframe writes new
 * keyframes straight into the scene without a history entry.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.InterpolationPicker;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraOrbitKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TimelapseKeyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.keyframe.types.TimelapseKeyframeType;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

// Right-click context popup for the timeline: bulk-edit the selected keyframes, and the
// export-range menu.
final class TimelineContextMenu {

    private TimelineContextMenu() {}

    /**
     * Translation keys for history-entry labels; Descriptions.I18N formats them with a keyframe
     * count or the interpolation type's text.
     */
    private static final String DESC_MODIFIED = "flashreplay.modified_n_keyframes";
    private static final String DESC_REINTERPOLATED = "flashreplay.changed_interpolation_type_to";
    private static final String DESC_MOVED = "flashreplay.moved_n_keyframes";

    private static final String LABEL_TYPE = "flashreplay.type";
    private static final String LABEL_TICK = "flashreplay.tick";
    private static final String LABEL_COPY_REL_POS = "flashreplay.copy_relative_to_position";
    private static final String LABEL_COPY_REL_YAW = "flashreplay.copy_relative_to_yaw";
    private static final String LABEL_COPY_REL_PITCH = "flashreplay.copy_relative_to_pitch";

    private static final String COPY_OPTIONS_POPUP = "##CopyOptions";
    private static final int COMBO_WIDTH = 160;

    /**
     * These flags live outside the popup because ImGui redraws it every frame. The checkboxes in
     * renderCopyRelativeControls toggle them, performCopy receives them, and only resetPopupState
     * clears them.
     */
    private static boolean copyRelativeToPosition = false;
    private static boolean copyRelativeToYaw = false;
    private static boolean copyRelativeToPitch = false;

    /**
     * Turns all three copy-relative options off, so the next copy popup starts unchecked.
     */
    static void resetPopupState() {
        copyRelativeToPosition = false;
        copyRelativeToYaw = false;
        copyRelativeToPitch = false;
    }

    /**
     * Supplies the label stored with each history entry. The apply methods take it as a parameter,
     * and the popup always passes I18N.
     */
    interface Descriptions {
        String modified(int count);
        String reinterpolated(InterpolationType newType);
        String moved(int count);

        Descriptions I18N = new Descriptions() {
            public String modified(int count) {
                return I18n.get(DESC_MODIFIED, count);
            }

            public String reinterpolated(InterpolationType newType) {
                return I18n.get(DESC_REINTERPOLATED, newType.text());
            }

            public String moved(int count) {
                return I18n.get(DESC_MOVED, count);
            }
        };
    }

    /**
     * Holds the number of selected keyframes that an edit touched; changedAnything is true when at
     * least one was touched.
     */
    record EditResult(int count) {
        boolean changedAnything() {
            return count > 0;
        }
    }


    @FunctionalInterface
    private interface KeyframeVisitor {
        void visit(KeyframeTrack track, int trackIndex, int tick, Keyframe keyframe);
    }

    // Multi-select apply: every selected keyframe whose concrete class matches the edited
    // template receives the change.
    static EditResult applyFieldEdit(EditorScene scene, EditorState state,
            List<SelectedKeyframes> selections, Keyframe template,
            Consumer<Keyframe> mutation, Descriptions descriptions) {
        List<EditorSceneHistoryAction> undoActions = new ArrayList<>();
        List<EditorSceneHistoryAction> redoActions = new ArrayList<>();
        int changed = rewriteMatchingSelection(scene, selections,
                keyframe -> keyframe.getClass() == template.getClass(),
                (track, trackIndex, tick, keyframe) -> {
            // The undo copy is taken before the mutation and the redo copy after it, so history
            // keeps snapshots while the live keyframe in the track is changed in place.
            undoActions.add(setKeyframeAction(track, trackIndex, tick, keyframe.copy()));
            mutation.accept(keyframe);
            redoActions.add(setKeyframeAction(track, trackIndex, tick, keyframe.copy()));
        });
        // Commits only when something matched, so a selection with no keyframe of the template's
        // class leaves no empty entry in the history.
        if (changed > 0) {
            commit(scene, state, undoActions, redoActions, descriptions.modified(changed));
        }
        return new EditResult(changed);
    }

    /**
     * Keyframes that already use newType are skipped. The live keyframe is not touched here; the
     * new type exists only in the copy held by the redo action.
     */
    static int applyInterpolationChange(EditorScene scene, EditorState state,
            List<SelectedKeyframes> selections, InterpolationType newType,
            Descriptions descriptions) {
        List<EditorSceneHistoryAction> undoActions = new ArrayList<>();
        List<EditorSceneHistoryAction> redoActions = new ArrayList<>();
        int changed = rewriteMatchingSelection(scene, selections,
                keyframe -> keyframe.interpolationType() != newType,
                (track, trackIndex, tick, keyframe) -> {
            Keyframe updated = keyframe.copy();
            updated.interpolationType(newType);
            undoActions.add(setKeyframeAction(track, trackIndex, tick, keyframe.copy()));
            redoActions.add(setKeyframeAction(track, trackIndex, tick, updated));
        });
        commit(scene, state, undoActions, redoActions,
                descriptions.reinterpolated(newType));
        return changed;
    }

    static boolean applyTickMove(EditorScene scene, EditorState state,
            List<SelectedKeyframes> selections, Keyframe editingKeyframe,
            int oldTick, int newTick, Descriptions descriptions) {
        // Moves only one keyframe, from the first selection whose track holds this exact object
        // (an identity check) at oldTick, even when several keyframes are selected.
        for (SelectedKeyframes selection : selections) {
            KeyframeTrack track = scene.keyframeTracks.get(selection.trackIndex());
            if (track.keyframesByTick.get(oldTick) != editingKeyframe) {
                continue;
            }

            // A keyframe already sitting at newTick is overwritten by the redo, so the undo
            // restores a copy of it. If newTick was empty, the undo removes whatever lands there.
            // Example: moving tick 40 to 60 while 60 holds K: redo removes 40 and sets 60; undo
            // sets 60 back to K, then puts the original back at 40.
            Keyframe existingAtTarget = track.keyframesByTick.get(newTick);
            EditorSceneHistoryAction restoreTarget = existingAtTarget != null
                ? setKeyframeAction(track, selection.trackIndex(), newTick, existingAtTarget.copy())
                : removeKeyframeAction(track, selection.trackIndex(), newTick);
            List<EditorSceneHistoryAction> undoActions = List.of(
                    restoreTarget,
                    setKeyframeAction(track, selection.trackIndex(), oldTick, editingKeyframe.copy()));
            List<EditorSceneHistoryAction> redoActions = List.of(
                    removeKeyframeAction(track, selection.trackIndex(), oldTick),
                    setKeyframeAction(track, selection.trackIndex(), newTick, editingKeyframe.copy()));

            commit(scene, state, undoActions, redoActions, descriptions.moved(1));
            // Keeps the selection pointing at the moved keyframe, so later bulk edits still find
            // it at its new tick.
            selection.keyframeTicks().remove(oldTick);
            selection.keyframeTicks().add(newTick);
            return true;
        }
        return false;
    }

    /**
     * Returns how many keyframes passed the filter and were visited, in selection order and then
     * tick order within each selection. A selected tick with no keyframe reaches the filter as
     * null.
     */
    private static int rewriteMatchingSelection(EditorScene scene,
            List<SelectedKeyframes> selections,
            Predicate<Keyframe> accept, KeyframeVisitor action) {
        int changed = 0;
        for (SelectedKeyframes selection : selections) {
            int trackIndex = selection.trackIndex();
            KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
            for (int tick : selection.keyframeTicks()) {
                Keyframe keyframe = track.keyframesByTick.get(tick);
                if (!accept.test(keyframe)) {
                    continue;
                }
                changed++;
                action.visit(track, trackIndex, tick, keyframe);
            }
        }
        return changed;
    }

    /**
     * History actions carry the track's keyframe type, its index and the tick, so history can
     * locate the slot again.
     */
    private static EditorSceneHistoryAction setKeyframeAction(KeyframeTrack track, int trackIndex,
            int tick, Keyframe keyframe) {
        return new EditorSceneHistoryAction.SetKeyframe(track.keyframeType, trackIndex, tick, keyframe);
    }

    private static EditorSceneHistoryAction removeKeyframeAction(KeyframeTrack track, int trackIndex,
            int tick) {
        return new EditorSceneHistoryAction.RemoveKeyframe(track.keyframeType, trackIndex, tick);
    }

    /**
     * All undo and redo actions go into one entry, so a change to many keyframes is undone or
     * redone in a single step.
     */
    private static void commit(EditorScene scene, EditorState state,
            List<EditorSceneHistoryAction> undoActions, List<EditorSceneHistoryAction> redoActions,
            String description) {
        scene.push(new EditorSceneHistoryEntry(undoActions, redoActions, description));
        state.markDirty();
    }

    /**
     * Renders the keyframe-options context popup. Pulls the state it needs
     * (editing indices, selection, scene, state) from {@link TimelineWindow}.
     */
    static void renderKeyframeOptionsPopup(int totalTicks) {
        // A negative index means no keyframe is being edited; the popup then draws nothing.
        int editingTrack = TimelineWindow.editingKeyframeTrack();
        int editingTick = TimelineWindow.editingKeyframeTick();
        if (editingTrack < 0 || editingTick < 0) {
            return;
        }
        EditorScene scene = TimelineWindow.editorScene();
        EditorState state = TimelineWindow.editorState();
        List<SelectedKeyframes> selections = TimelineWindow.selectedKeyframesList();

        KeyframeTrack editingTrackObj = scene.keyframeTracks.get(editingTrack);
        Keyframe editingKeyframe = editingTrackObj.keyframesByTick.get(editingTick);
        // The keyframe may have been removed, or the selection cleared, since the popup opened. In
        // that case only the editing track is reset to -1 (the tick is kept) and the popup closes.
        if (editingKeyframe == null || selections.isEmpty()) {
            TimelineWindow.setEditingKeyframe(-1, TimelineWindow.editingKeyframeTick());
            ImGui.closeCurrentPopup();
            return;
        }

        // Mutations are batched with the original values so a whole multi-selection
        // can undo/redo atomically.
        editingKeyframe.renderEditKeyframe(mutation -> {
            TimelineWindow.upgradeToSceneWrite();
            applyFieldEdit(scene, state, selections, editingKeyframe,
                    mutation, Descriptions.I18N);
        });

        // A different value comes back from the combo only on the frame the user picks another
        // type.
        if (editingKeyframe.keyframeType().allowChangingInterpolationType()) {
            InterpolationType current = editingKeyframe.interpolationType();
            ImGui.setNextItemWidth(COMBO_WIDTH);
            InterpolationType picked = InterpolationPicker.combo(
                    I18n.get(LABEL_TYPE), current);
            if (picked != current) {
                TimelineWindow.upgradeToSceneWrite();
                applyInterpolationChange(scene, state, selections, picked,
                        Descriptions.I18N);
            }
        }

        if (editingKeyframe.keyframeType().allowChangingTimelineTick()) {
            // inputInt writes through a one-element array. The move is applied only once the field
            // is released after an edit, so typing 1, 12 and then 120 does not move the keyframe
            // at each keystroke.
            int[] tickEdit = {editingTick};
            ImGui.setNextItemWidth(COMBO_WIDTH);
            ImGuiHelper.inputInt(I18n.get(LABEL_TICK), tickEdit);
            int newTick = tickEdit[0];
            if (ImGui.isItemDeactivatedAfterEdit() && newTick != editingTick) {
                TimelineWindow.upgradeToSceneWrite();
                if (applyTickMove(scene, state, selections, editingKeyframe,
                        editingTick, newTick, Descriptions.I18N)) {
                    // The editing index now follows the keyframe to newTick. Returning here skips
                    // the remaining widgets, which would still use the old editingTick this frame.
                    TimelineWindow.setEditingKeyframe(editingTrack, newTick);
                    return;
                }
            }
        }

        // In a multi-selection the remove button deletes every selected keyframe, and the Apply
        // preview is hidden.
        boolean multiSel = isMultiSelection(selections);

        String removeLabel = (multiSel ? I18n.get("flashreplay.remove_all") : I18n.get("flashreplay.remove"))
                + "##RemoveButton";
        if (ReplayUIButtons.dangerButton(removeLabel)) {
            ImGui.closeCurrentPopup();
            TimelineSelection.removeAllSelectedKeyframes();
        }

        if (!multiSel && editingKeyframe instanceof CameraKeyframe preview) {
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.apply"));
            if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.apply"))) {
                // Apply previews this camera keyframe by running its change through a handler
                // bound to the running Minecraft client. Nothing happens when createChange returns
                // null.
                applyCameraPreview(preview);
            }
        }

        if (editingKeyframe instanceof CameraKeyframe || editingKeyframe instanceof CameraOrbitKeyframe) {
            renderCopyRelativeControls(totalTicks);
        }
    }

    /**
     * selections is non-empty here because the popup already returned when it was empty. Two track
     * entries, or two ticks in one entry, count as a multi-selection.
     */
    private static boolean isMultiSelection(List<SelectedKeyframes> selections) {
        if (selections.size() >= 2) return true;
        return selections.getFirst().keyframeTicks().size() >= 2;
    }

    private static void applyCameraPreview(CameraKeyframe preview) {
        KeyframeChange change = preview.createChange();
        if (change != null) {
            change.apply(new MinecraftKeyframeHandler(Minecraft.getInstance()));
        }
    }

    private static void renderCopyRelativeControls(int totalTicks) {
        String openLabel = I18n.get("flashreplay.copy_relative") + "##CopyRelative";
        if (ReplayUIButtons.secondaryButton(openLabel)) {
            ImGui.openPopup(COPY_OPTIONS_POPUP);
        }

        // endPopup must run only when beginPopup returned true, so the early return covers the
        // closed case.
        if (!ImGui.beginPopup(COPY_OPTIONS_POPUP)) return;

        // This checkbox overload keeps no state; it returns true on the click frame, and the
        // static flag is flipped by hand.
        if (ImGui.checkbox(I18n.get(LABEL_COPY_REL_POS) + "##CopyRelativeToPos", copyRelativeToPosition)) {
            copyRelativeToPosition = !copyRelativeToPosition;
        }
        if (ImGui.checkbox(I18n.get(LABEL_COPY_REL_YAW) + "##CopyRelativeToYaw", copyRelativeToYaw)) {
            copyRelativeToYaw = !copyRelativeToYaw;
        }
        if (ImGui.checkbox(I18n.get(LABEL_COPY_REL_PITCH) + "##CopyRelativeToPitch", copyRelativeToPitch)) {
            copyRelativeToPitch = !copyRelativeToPitch;
        }

        String doCopyLabel = I18n.get("flashreplay.do_copy_relative") + "##DoCopyRelative";
        if (ReplayUIButtons.primaryButton(doCopyLabel)) {
            TimelineSelection.performCopy(totalTicks, copyRelativeToPosition, copyRelativeToYaw, copyRelativeToPitch);
            ImGui.closeCurrentPopup();
        }
        ImGui.endPopup();
    }

    /**
     * "Create keyframe" handler. Tries direct creation first; if the type
     * requires a popup, falls back to arming one via
     * {@link TimelineWindow#setCreateKeyframeWithPopup}.
     */
    static void createNewKeyframe(int trackIndex, int tick, KeyframeType<?> keyframeType,
                                  KeyframeTrack keyframeTrack) {
        // Types that forbid normal adding are ignored. Otherwise creation tries, in order: direct
        // creation, then seeding an empty timelapse track, then arming a create popup.
        if (!keyframeType.canAddKeyframesNormally()) {
            return;
        }
        TimelineWindow.upgradeToSceneWrite();
        Keyframe directKeyframe = keyframeType.createDirect();
        if (directKeyframe != null) {
            setKeyframeAndDirty(trackIndex, tick, directKeyframe);
            // For a new camera keyframe the replay jumps to its tick, forces keyframes to reapply
            // and pauses, so the view shows the new camera position.
            if (keyframeType == CameraKeyframeType.INSTANCE) {
                ReplayServer rs = FlashReplay.getReplayServer();
                if (rs != null) {
                    rs.goToReplayTick(tick);
                    rs.forceApplyKeyframes.set(true);
                    rs.replayPaused = true;
                }
            }
            return;
        }
        // The first keyframe on an empty timelapse track is seeded with a zero value.
        if (isEmptyTimelapseTrack(keyframeType, keyframeTrack)) {
            setKeyframeAndDirty(trackIndex, tick,
                    new TimelapseKeyframe(0));
            return;
        }
        armCreateKeyframePopup(keyframeType, tick);
    }

    private static boolean isEmptyTimelapseTrack(KeyframeType<?> keyframeType, KeyframeTrack keyframeTrack) {
        // Applies only to the timelapse type when its track holds no keyframes at all.
        return keyframeType == TimelapseKeyframeType.INSTANCE
                && keyframeTrack.keyframesByTick.isEmpty();
    }

    private static void setKeyframeAndDirty(int trackIndex, int tick, Keyframe keyframe) {
        TimelineWindow.editorScene().setKeyframe(trackIndex, tick, keyframe);
        TimelineWindow.editorState().markDirty();
    }

    private static void armCreateKeyframePopup(KeyframeType<?> keyframeType, int tick) {
        // Types without a create popup return null, and then nothing is created.
        KeyframeType.KeyframeCreatePopup<?> popup = keyframeType.createPopup();
        if (popup != null) {
            TimelineWindow.setCreateKeyframeWithPopup(popup, tick);
            ImGui.openPopup("##CreateKeyframe");
        }
    }

    /**
     * Two-option context menu for export range:
     *  - "Export this range" : uses export start/end markers (disabled if unset)
     *  - "Export this selection" : uses the selected keyframe min/max
     */
    static void renderExportRangeMenu(EditorScene editorScene, int totalTicks) {
        // Both export markers must be set (non-negative) for this entry to be enabled.
        boolean hasMarkers = editorScene.exportStartTicks >= 0 && editorScene.exportEndTicks >= 0;
        if (!hasMarkers) {
            ImGui.beginDisabled();
        }
        // The item is also checked against hasMarkers after the click, not only disabled.
        if (ImGui.menuItem(I18n.get("flashreplay.timeline.export_this_range") + "##ExportThisRange")
                && hasMarkers) {
            StartExportWindow.openWithTickRange(editorScene.exportStartTicks, editorScene.exportEndTicks);
            ImGui.closeCurrentPopup();
        }
        if (!hasMarkers) {
            ImGui.endDisabled();
            // AllowWhenDisabled lets the tooltip explain why the item is greyed out.
            ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.export_this_range.none"), ImGuiHoveredFlags.AllowWhenDisabled);
        }

        // Starting at MAX_VALUE and -1 means an empty selection leaves selMax at -1, which
        // disables the item below.
        int selMin = Integer.MAX_VALUE;
        int selMax = -1;
        for (SelectedKeyframes selection : TimelineWindow.selectedKeyframesList()) {
            for (int tick : selection.keyframeTicks()) {
                selMin = Math.min(selMin, tick);
                selMax = Math.max(selMax, tick);
            }
        }
        // The selection must span at least two ticks and start inside the replay. Example: ticks
        // 30, 90 and 250 with totalTicks 200 export 30..200, while a single selected tick stays
        // disabled.
        boolean hasSelection = selMax >= 0 && selMin < selMax && selMin < totalTicks;
        if (!hasSelection) {
            ImGui.beginDisabled();
        }
        if (ImGui.menuItem(I18n.get("flashreplay.timeline.export_selection") + "##ExportSelection")
                && hasSelection) {
            StartExportWindow.openWithTickRange(Math.max(0, selMin), Math.min(totalTicks, selMax));
            ImGui.closeCurrentPopup();
        }
        if (!hasSelection) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.timeline.export_selection.none"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
    }
}
