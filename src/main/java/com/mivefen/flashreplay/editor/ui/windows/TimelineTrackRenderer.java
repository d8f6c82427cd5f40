/*
 * Draws the timeline's left label column by walking a cached row model and rendering each row by
 * kind: the audio overview row, actor group headers, curve lanes, and keyframe track rows with
 * their buttons and popups. Track rows share state through TimelineWindow, such as the drag being
 * repositioned, a pending create-keyframe popup and the enabled-toggle drag. Each scene edit is
 * preceded by upgradeToSceneWrite and followed by markDirty. Delete and clear requests are only
 * recorded inside the loop and applied after it as undoable history entries, so the track list is
 * not changed while it is being iterated. Inline actor rename keeps its state in static fields, so
 * one rename can be open at a time.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeRegistry;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.types.CameraKeyframeType;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImVec4;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiMouseButton;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.type.ImString;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Static helper used by the timeline window; all state it keeps across frames is the actor-rename
 * state below.
 */
final class TimelineTrackRenderer {

    /**
     * Only static members; no instances are made.
     */
    private TimelineTrackRenderer() {}

    // State for inline actor rename (one at a time; UUID null == no rename in progress)
    private static UUID renamingActorId = null;
    /**
     * Text buffer for the actor name being edited; set and cleared together with renamingActorId.
     */
    private static ImString renameField = null;
    /**
     * Set by the double-click that starts a rename so the input field takes keyboard focus exactly
     * once on the next frame it renders, then cleared.
     */
    private static boolean renameForceFocus = false;

    /**
     * Called every frame. hoverTick is the tick used by each track's add button and by the
     * create-popup reset; keyframeElementWidth is the label column width, and tint bands start
     * just right of it; audioOverview is handed to the row model and may be null.
     */
    static void renderKeyframeElements(float windowPosX, float windowPosY, int hoverTick, int keyframeElementWidth, @Nullable ReplayAudioOverview audioOverview) {
        EditorScene editorScene = TimelineWindow.editorScene();
        EditorState editorState = TimelineWindow.editorState();
        // The first row starts 8 px right of and 6 px below the window origin.
        ImGui.setCursorScreenPos(windowPosX + 8, windowPosY + 6);
        // Row pitch is the text line with its spacing plus one more vertical item spacing; the
        // same value is passed to the row model and the scene modals.
        float lineHeight = ImGui.getTextLineHeightWithSpacing() + ImGui.getStyle().getItemSpacingY();
        // -1 means nothing requested; a track's popup menu stores its index here, and the request
        // is applied after the loop.
        int keyframeTrackToDelete = -1;
        int keyframeTrackToClear = -1;

        ImDrawList drawList = ImGui.getWindowDrawList();
        float arrowBtnSize = ImGui.getTextLineHeight();
        float itemSpacingX = ImGui.getStyle().getItemSpacingX();
        // Pack the trailing action buttons from the column's right edge so they stay
        // legible at any width, leaving the remaining width to the track name (clipped).
        TimelineTrackColumnLayout.ActionSlots actionSlots =
                TimelineTrackColumnLayout.actionSlots(windowPosX, keyframeElementWidth, arrowBtnSize, itemSpacingX);
        // Becomes true when any track's ##CreateKeyframe popup is open with a pending create
        // popup; if it stays false the create-popup state is reset after the loop.
        boolean waitingForPopup = false;

        // Per-frame decay factor that does not depend on frame rate: 0.9 per 10 ms of render time.
        // For a 16 ms frame it is 0.9^1.6, about 0.845, so an offset shrinks by roughly 15%; a
        // zero delta gives 1 and no decay.
        double animationIntensity = Math.pow(0.9, TimelineWindow.renderDeltaNanos() / 10_000_000.0);

        // Build the (possibly actor-grouped) row model.
        float headerHeight = TimelineWindow.headerHeight(lineHeight);
        // Cached variant, keyed on the collapsed set and the editor modification count.
        TimelineRowModel rowModel = TimelineRowModel.buildGroupedCached(
                editorScene, editorScene.collapsedActorIds(), lineHeight, headerHeight,
                editorState.modCount, audioOverview);
        // actorId -> Actor lookup, for resolving a row's actor for colours/visibility.
        java.util.Map<UUID, com.mivefen.flashreplay.actor.Actor> actorsById = actorsById(editorScene);

        // --- KEYFRAME ELEMENTS (labels, buttons, popups; grouped rows) -------------------
        for (TimelineRow row : rowModel.rows()) {
            // Non-track rows are fully drawn by their helpers and skip all track widgets below.
            if (row instanceof TimelineRow.AudioOverviewRow) {
                renderAudioOverviewRow(windowPosX, arrowBtnSize, actionSlots, drawList);
                continue;
            }
            if (row instanceof TimelineRow.ActorHeaderRow header) {
                renderActorHeader(editorScene, editorState, header, actorsById.get(header.actorId()),
                        windowPosX, arrowBtnSize, itemSpacingX, actionSlots, drawList);
                continue;
            }
            if (row instanceof TimelineRow.CurveLaneRow laneRow) {
                renderCurveLane(laneRow, windowPosX, arrowBtnSize, actionSlots, drawList);
                continue;
            }
            // Every row that is not one of the three kinds above is cast to a track row; any other
            // kind would throw ClassCastException here.
            TimelineRow.TrackRow trackRow = (TimelineRow.TrackRow) row;
            int i = trackRow.trackIndex();
            // Skips a row whose index no longer points into the track list.
            if (i < 0 || i >= editorScene.keyframeTracks.size()) continue;
            KeyframeTrack keyframeTrack = editorScene.keyframeTracks.get(i);
            KeyframeType<?> keyframeType = keyframeTrack.keyframeType;
            // Resolve a track row's owning actor for colour/visibility (null for synthetic rows).
            boolean ownerHidden = false;
            // A hidden owning actor greys the label; an owner id with no matching actor leaves the
            // row unhidden.
            if (trackRow.ownerActorId() != null) {
                com.mivefen.flashreplay.actor.Actor owner = actorsById.get(trackRow.ownerActorId());
                ownerHidden = owner != null && !owner.visible;
            }
            // Scopes the fixed widget and popup ids below (##TrackPopup, ##Add, ##CreateKeyframe
            // and so on) to this track, so each row has its own popups.
            ImGui.pushID(i);

            // One-shot request: open the popup on the requested track and clear the request; it is
            // also cleared after the loop, so a request for a track not drawn this frame does not
            // carry over.
            if (i == TimelineWindow.openCreateKeyframeAtTickTrack()) {
                ImGui.openPopup("##CreateKeyframeAtTickPopup");
                TimelineWindow.setOpenCreateKeyframeAtTickTrack(-1);
            }
            if (ImGui.beginPopup("##CreateKeyframeAtTickPopup")) {
                // The popup is ended before createNewKeyframe runs, and the else branch ends it
                // otherwise, so each successful beginPopup is matched by exactly one endPopup.
                if (ImGui.menuItem(I18n.get("flashreplay.create_keyframe_at_n", TimelineWindow.createKeyframeAtTick()) + "##CreateKeyframeAtN")) {
                    ImGui.closeCurrentPopup();
                    ImGui.endPopup();
                    TimelineContextMenu.createNewKeyframe(i, TimelineWindow.createKeyframeAtTick(), keyframeType, keyframeTrack);
                } else {
                    ImGui.endPopup();
                }
            }

            // The label is the custom name, or the type name when there is none, prefixed with the
            // type icon when the type has one.
            String icon = keyframeType.icon();
            String name = keyframeTrack.customName;
            if (name == null) name = keyframeType.name();
            String label = name;
            if (icon != null) label = icon + " " + name;

            //Track movement "animation" offset when repositioning a track.
            keyframeTrack.animatedOffsetInUi = decayTrackOffset(keyframeTrack.animatedOffsetInUi, animationIntensity);
            boolean movingTrack = TimelineWindow.repositioningKeyframeTrack() == i;
            boolean movingActor = trackRow.ownerActorId() != null && trackRow.ownerActorId().equals(TimelineWindow.repositioningActorId());
            // When idle the row sits at its decaying animated offset, truncated to whole pixels;
            // while this track or its actor group is dragged, it follows the mouse distance since
            // the drag began. The shift is undone after the row's widgets.
            float trackOffset = (!movingTrack && !movingActor) ? (int) keyframeTrack.animatedOffsetInUi : TimelineWindow.mouseY() - TimelineWindow.dragStartMouseY();
            // A dragged row is drawn one pixel further right than an idle one.
            ImGui.setCursorPosX(((!movingTrack && !movingActor) ? 2 : 3));
            ImGui.setCursorPosY(ImGui.getCursorPosY() + trackOffset);

            // Tint: a custom timeline track colour wins; otherwise, in an actor group,
            // inherit the owning actor's colour. Painted only over the keyframe-cell region
            // (right of the fixed label/arrow column) in this row's screen band.
            com.mivefen.flashreplay.actor.Actor colourOwner =
                    trackRow.ownerActorId() != null ? actorsById.get(trackRow.ownerActorId()) : null;
            // The tint is drawn at alpha 48 of 255. Its band comes from the row model's rect for
            // track i, not from the cursor, so it does not move with trackOffset.
            OptionalInt trackTint = resolveTrackTint(keyframeTrack.customColour, colourOwner);
            if (trackTint.isPresent()) {
                int colourAlpha = ReplayUIPalette.withAlpha(trackTint.getAsInt(), 48);
                float bandTop = windowPosY + rowModel.rectTopOfTrack(i);
                drawList.addRectFilled(windowPosX + keyframeElementWidth + 1, bandTop,
                        windowPosX + TimelineWindow.width(), windowPosY + rowModel.rectBottomOfTrack(i),
                        colourAlpha);
            }

            ImGui.pushStyleVar(ImGuiStyleVar.ItemSpacing, 0.0f, 0.0f);
            if (!movingTrack && !movingActor) {
                // Drag handle. Clicking it on an actor-owned track starts dragging the whole actor
                // group and records the actor's current list index; on any other track it drags
                // the track alone and records its index. It is dimmed while idle.
                ImGui.textDisabled("\uE945");
                if (ImGui.isItemClicked(ImGuiMouseButton.Left)) {
                    if (trackRow.ownerActorId() != null) {
                        TimelineWindow.setRepositioningActorId(trackRow.ownerActorId());
                        java.util.List<com.mivefen.flashreplay.actor.Actor> actorList = TimelineWindow.editorScene().actors();
                        // Linear search by actor id; if the actor is not in the list, no original
                        // index is recorded.
                        for (int ai = 0; ai < actorList.size(); ai++) {
                            if (trackRow.ownerActorId().equals(actorList.get(ai).actorId)) {
                                TimelineWindow.setRepositionOrigActorIndex(ai);
                                break;
                            }
                        }
                    } else {
                        TimelineWindow.setRepositioningKeyframeTrack(i);
                        TimelineWindow.setRepositionOrigTrackIndex(i);
                    }
                }
            } else {
                ImGui.textUnformatted("\uE945");
            }
            ImGui.sameLine();
            ImGui.popStyleVar();

            // A non-null edit field means an inline rename is open for this track.
            if (keyframeTrack.nameEditField != null) {
                ImGui.pushStyleVar(ImGuiStyleVar.ItemSpacing, 0.0f, 0.0f);
                ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, 0.0f, 0.0f);
                if (icon != null) {
                    ImGui.textUnformatted(icon + " ");
                    ImGui.sameLine();
                }
                // The input is clipped to the label slot, so it cannot run under the action
                // buttons.
                ImGui.setNextItemWidth(TimelineTrackColumnLayout.labelClipWidth(ImGui.getCursorScreenPosX(), actionSlots));
                // Set by a double-click or by the Rename menu item; focus is grabbed once, on the
                // next frame the input renders.
                if (keyframeTrack.forceFocusTrack) {
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.forceFocusTrack = false;
                    ImGui.setKeyboardFocusHere();
                }
                boolean enterPressed = ImGui.inputText("##TrackName", keyframeTrack.nameEditField, 4160);
                // The edit commits on Enter and also when the field loses focus, such as by a
                // click elsewhere.
                if (enterPressed || ImGui.isItemDeactivated()) {
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.customName = ImGuiHelper.getString(keyframeTrack.nameEditField).trim();
                    // The trimmed name is dropped when it is empty or equals the type name, so the
                    // label falls back to the type name. Example: "  Camera " on a type named
                    // "Camera" stores null.
                    if (keyframeTrack.customName.isEmpty() || keyframeTrack.customName.equals(keyframeType.name())) {
                        TimelineWindow.upgradeToSceneWrite();
                        keyframeTrack.customName = null;
                    }
                    TimelineWindow.upgradeToSceneWrite();
                    // Clearing the field closes edit mode; the plain label path renders on the
                    // next frame.
                    keyframeTrack.nameEditField = null;
                    editorState.markDirty();
                }
                ImGui.popStyleVar(2);
            } else {
                // Greyed when the track is disabled or its owning actor is hidden. The custom
                // colour is used only when it is non-zero, and here it is passed unmasked, unlike
                // the tint.
                renderClippedTrackLabel(label, !keyframeTrack.enabled || ownerHidden,
                        keyframeTrack.customColour, keyframeTrack.customColour != 0, actionSlots);
                // A double-click is detected as a left click on the label in the same frame that
                // ImGui reports a left double-click.
                if (ImGui.isItemClicked(ImGuiMouseButton.Left) && ImGui.isMouseDoubleClicked(ImGuiMouseButton.Left)) {
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.nameEditField = ImGuiHelper.createResizableImString(name);
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.forceFocusTrack = true;
                }
                if (ImGui.isItemClicked(ImGuiMouseButton.Right)) {
                    ImGui.openPopup("##TrackPopup");
                }
            }
            // Options, enabled/disabled, and add-keyframe are pinned into fixed slots at
            // the column's right edge (see TimelineTrackColumnLayout.actionSlots).
            ImGui.sameLine();

            // The three action buttons sit at fixed x slots from actionSlots. An invisible button
            // gives the hit area, and its glyph is drawn 2 px left of the slot at the row's y
            // captured before the button; colour -1 is all bits set, which is opaque white in
            // ImGui's packed colour.
            float rightSideButtonX = actionSlots.optionsX();
            float btnPosY = ImGui.getCursorScreenPosY();
            ImGui.setCursorPosX(rightSideButtonX - windowPosX);
            // The invisible button reacts to left clicks, and a right click on it opens the same
            // options popup.
            if (ImGui.invisibleButton("##TrackOptions", arrowBtnSize, arrowBtnSize) || ImGui.isItemClicked(ImGuiMouseButton.Right)) {
                ImGui.openPopup("##TrackPopup");
            }
            drawList.addText(rightSideButtonX - 2, btnPosY, -1, "\uE5D2");
            ImGuiHelper.tooltip(I18n.get("flashreplay.open_track_options"));

            ImGui.sameLine();
            rightSideButtonX = actionSlots.enabledX();
            ImGui.setCursorPosX(rightSideButtonX - windowPosX);
            ImGui.invisibleButton("##ToggleEnabled", arrowBtnSize, arrowBtnSize);
            // Paint-drag toggling: the first click flips this track, stores the new value and
            // starts drag mode, and while drag mode is on, hovering any other track's toggle sets
            // it to that same value.
            if (ImGui.isItemHovered(TimelineWindow.trackDisabledButtonDrag() ? 128 : 0)) {
                if (TimelineWindow.trackDisabledButtonDrag()) {
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.enabled = TimelineWindow.trackDisabledButtonDragValue();
                    editorState.markDirty();
                } else if (ImGui.isMouseClicked(ImGuiMouseButton.Left, false)) {
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.enabled = !keyframeTrack.enabled;
                    editorState.markDirty();
                    TimelineWindow.setTrackDisabledButtonDragValue(keyframeTrack.enabled);
                    TimelineWindow.setTrackDisabledButtonDrag(true);
                }
            }
            // The glyph and tooltip show the state after any toggle made this frame.
            if (keyframeTrack.enabled) {
                drawList.addText(rightSideButtonX - 2, btnPosY, -1, "\uE8F4");
                ImGuiHelper.tooltip(I18n.get("flashreplay.disable_keyframe_track"));
            } else {
                drawList.addText(rightSideButtonX - 2, btnPosY, -1, "\uE8F5");
                ImGuiHelper.tooltip(I18n.get("flashreplay.enable_keyframe_track"));
            }

            // Only types that allow normal adding get the add button, which creates a keyframe at
            // hoverTick.
            if (keyframeTrack.keyframeType.canAddKeyframesNormally()) {
                ImGui.sameLine();
                rightSideButtonX = actionSlots.addX();
                ImGui.setCursorPosX(rightSideButtonX - windowPosX);
                if (ImGui.invisibleButton("##Add", arrowBtnSize, arrowBtnSize)) {
                    TimelineContextMenu.createNewKeyframe(i, hoverTick, keyframeType, keyframeTrack);
                    // When a camera keyframe is added while the camera entity is not the local
                    // player, an info overlay is shown and a "spectate" command is sent, if a
                    // connection exists.
                    if (keyframeType instanceof CameraKeyframeType && Minecraft.getInstance().player != Minecraft.getInstance().getCameraEntity()) {
                        ReplayUI.setInfoOverlay(I18n.get("flashreplay.camera_keyframes_not_needed"));
                        ClientPacketListener connection = Minecraft.getInstance().getConnection();
                        if (connection != null) connection.sendCommand("spectate");
                    }
                }
                drawList.addText(rightSideButtonX - 2, btnPosY, -1, "\uE148");
                ImGuiHelper.tooltip(I18n.get("flashreplay.add_keyframe"));
            }

            // Hosts a type-specific creation UI. Its render returns null until the user finishes;
            // the resulting keyframe is then set on track i at the tick recorded with the popup,
            // and the popup closes. With no pending create popup, it closes straight away.
            if (ImGui.beginPopup("##CreateKeyframe")) {
                KeyframeType.KeyframeCreatePopup<?> createKeyframeWithPopup = TimelineWindow.createKeyframeWithPopup();
                if (createKeyframeWithPopup != null) {
                    waitingForPopup = true;
                    Keyframe createdKeyframe = createKeyframeWithPopup.render();
                    if (createdKeyframe != null) {
                        TimelineWindow.upgradeToSceneWrite();
                        editorScene.setKeyframe(i, TimelineWindow.createKeyframeWithPopupTick(), createdKeyframe);
                        editorState.markDirty();
                        ImGui.closeCurrentPopup();
                    }
                } else {
                    ImGui.closeCurrentPopup();
                }
                ImGui.endPopup();
            }

            // The colour popup is opened only after ##TrackPopup has ended, so openPopup and the
            // beginPopup below run in the same ID scope.
            boolean openTrackColourPopup = false;
            if (ImGui.beginPopup("##TrackPopup")) {
                if (ImGui.menuItem("\uE3C9 " + I18n.get("flashreplay.rename"))) {
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.nameEditField = ImGuiHelper.createResizableImString(name);
                    TimelineWindow.upgradeToSceneWrite();
                    keyframeTrack.forceFocusTrack = true;
                }
                if (ImGui.menuItem("\uE40A " + I18n.get("flashreplay.set_colour"))) {
                    openTrackColourPopup = true;
                }
                if (ImGui.menuItem("\uE872 " + I18n.get("flashreplay.delete_track"))) {
                    // Only the index is recorded; the track is deleted after the loop.
                    keyframeTrackToDelete = i;
                }
                if (ImGui.menuItem("\uE14A " + I18n.get("flashreplay.clear_keyframes"))) {
                    keyframeTrackToClear = i;
                }
                ImGui.endPopup();
            }
            if (openTrackColourPopup) ImGui.openPopup("##SetTrackColour");
            if (ImGui.beginPopup("##SetTrackColour")) {
                if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.reset_to_default") + "##ResetToDefault")) {
                    TimelineWindow.upgradeToSceneWrite();
                    // A custom colour of 0 means none: the label uses the default colour and the
                    // tint falls back to the actor's colour.
                    keyframeTrack.customColour = 0;
                    editorState.markDirty();
                    ImGui.closeCurrentPopup();
                } else {
                    int c = keyframeTrack.customColour;
                    // With no custom colour, the picker starts from the current text colour.
                    if (c == 0) {
                        c = ImGui.getColorU32(ImGuiCol.Text);
                    }
                    ImVec4 imVec4 = new ImVec4();
                    ImGui.colorConvertU32ToFloat4(imVec4, c);
                    float[] colourArray = new float[]{imVec4.x, imVec4.y, imVec4.z};
                    if (ImGui.colorPicker3(I18n.get("flashreplay.track_colour"), colourArray)) {
                        TimelineWindow.upgradeToSceneWrite();
                        // Alpha is forced to 1.0, so a picked colour always has a non-zero alpha
                        // byte; even black is stored as non-zero and stays custom.
                        keyframeTrack.customColour = ImGui.colorConvertFloat4ToU32(colourArray[0], colourArray[1], colourArray[2], 1.0f);
                        editorState.markDirty();
                    }
                }
                ImGui.endPopup();
            }

            // Undo the row's drag offset so the separator and the next row are not shifted.
            ImGui.setCursorPosY(ImGui.getCursorPosY() - trackOffset);
            ImGui.separator();

            ImGui.popID();
        }
        // --- END TRACKS ------------------------------------------------------------------

        if (!waitingForPopup) TimelineWindow.resetCreateKeyframePopupState(hoverTick);
        TimelineWindow.setOpenCreateKeyframeAtTickTrack(-1);

        // Delete takes precedence over clear when both are set in the same frame. The index is
        // checked again, the change is pushed as an undoable history entry, and the selection is
        // cleared because it may refer to keyframes of the affected track.
        if (keyframeTrackToDelete >= 0) {
            TimelineWindow.upgradeToSceneWrite();
            if (keyframeTrackToDelete < editorScene.keyframeTracks.size()) {
                KeyframeTrack keyframeTrack = editorScene.keyframeTracks.get(keyframeTrackToDelete);
                TimelineTrackActions.TrackHistory history = TimelineTrackActions.planDeleteTrack(keyframeTrackToDelete, keyframeTrack);
                editorScene.push(new EditorSceneHistoryEntry(
                        history.undo(),
                        history.redo(),
                        I18n.get("flashreplay.delete_named_track", keyframeTrack.keyframeType.name())
                ));
                editorState.markDirty();
                TimelineWindow.selectedKeyframesList().clear();
            }
        } else if (keyframeTrackToClear >= 0) {
            // Same as delete, but the track keeps existing and only its keyframes are cleared,
            // through planClearTrack's undo and redo.
            TimelineWindow.upgradeToSceneWrite();
            if (keyframeTrackToClear < editorScene.keyframeTracks.size()) {
                KeyframeTrack keyframeTrack = editorScene.keyframeTracks.get(keyframeTrackToClear);
                TimelineTrackActions.TrackHistory history = TimelineTrackActions.planClearTrack(keyframeTrackToClear, keyframeTrack);
                editorScene.push(new EditorSceneHistoryEntry(
                        history.undo(),
                        history.redo(),
                        I18n.get("flashreplay.clear_named_track", keyframeTrack.keyframeType.name())
                ));
                editorState.markDirty();
                TimelineWindow.selectedKeyframesList().clear();
            }
        }

        ImGui.setCursorPosX(8);
        // Opens the add-element list below the tracks.
        if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.add_element") + "##AddElement")) {
            ImGui.openPopup("##AddKeyframeElement");
        }
        ReplayUIButtons.sameLineIfFits(editorScene.name);

        TimelineSceneModals.renderAndHandleSceneModals(keyframeElementWidth, lineHeight, itemSpacingX);

        if (ImGui.beginPopup("##AddKeyframeElement")) {
            // Lists only registry types that allow normal creation; choosing one closes the popup.
            for (KeyframeType<?> type : KeyframeRegistry.getTypes()) {
                if (type.canBeCreatedNormally()) {
                    if (ImGui.selectable(type.name())) {
                        TimelineWindow.upgradeToSceneWrite();
                        // Using the current size as the index appends the new track at the end.
                        int index = editorScene.keyframeTracks.size();
                        TimelineTrackActions.TrackHistory history = TimelineTrackActions.planCreateTrack(index, type);
                        editorScene.push(new EditorSceneHistoryEntry(
                                history.undo(),
                                history.redo(),
                                I18n.get("flashreplay.create_named_track", type.name())
                        ));
                        editorState.markDirty();
                        ImGui.closeCurrentPopup();
                    }
                }
            }
            ImGui.endPopup();
        }
    }

    /**
     * Scales the offset by the decay factor and snaps it to zero once its size is under 1 px, so
     * it settles instead of drifting forever. Example: 1.05 × 0.9 = 0.945 gives 0; -20 × 0.9 gives
     * -18.
     */
    static float decayTrackOffset(float animatedOffsetInUi, double animationIntensity) {
        float animatedOffset = (float) (animatedOffsetInUi * animationIntensity);
        return Math.abs(animatedOffset) < 1.0f ? 0.0f : animatedOffset;
    }

    /**
     * The timeline-only track tint, or empty when none applies. A custom track
     * colour (masked to its low 24 bits) wins; otherwise an actor-owned track
     * inherits the owning actor's colour.
     */
    static OptionalInt resolveTrackTint(int customColour, @Nullable com.mivefen.flashreplay.actor.Actor colourOwner) {
        // Masking drops the alpha byte the colour picker stores, leaving the colour for the caller
        // to re-alpha. Example: a picked 0xFF123456 gives 0x123456. An actor colour of 0 counts as
        // no colour.
        if (customColour != 0) return OptionalInt.of(customColour & 0x00FFFFFF);
        if (colourOwner != null && colourOwner.colour != 0) {
            return OptionalInt.of(ReplayUIPalette.fromRgb(colourOwner.colour));
        }
        return OptionalInt.empty();
    }

    /**
     * Renders a secondary curve lane row: a small coloured dot keyed to the lane
     * identity, the localized lane name in the lane colour, and a separator so
     * consecutive lanes stay visually grouped.
     * Intentionally simpler than {@link #renderKeyframeElements}: no keyframe editing
     * widgets, no drag handles, no options/enable/add buttons.
     */
    private static void renderCurveLane(TimelineRow.CurveLaneRow lane, float windowPosX,
            float arrowBtnSize, TimelineTrackColumnLayout.ActionSlots actionSlots, imgui.lordbanana.ImDrawList drawList) {
        // The id combines track index and lane id, so several lanes under one track stay distinct.
        ImGui.pushID("curve-" + lane.trackIndex() + "-" + lane.laneId());
        try {
            float btnPosY = ImGui.getCursorScreenPosY();
            // Small colour swatch in the arrow-button column so the lane reads as a
            // secondary row belonging to the owning track row above.
            float dotSize = Math.max(ReplayUI.scaleUi(5), arrowBtnSize * 0.42f);
            float dotX = windowPosX + ReplayUI.scaleUi(23);
            float dotY = btnPosY + arrowBtnSize * 0.5f;
            // The dot is drawn at alpha 216 and the label at alpha 232, both in the lane's colour.
            drawList.addCircleFilled(dotX, dotY, dotSize * 0.5f, ReplayUIPalette.withAlpha(lane.color(), 216));
            ImGui.setCursorPosX(ReplayUI.scaleUi(36));
            String laneName = I18n.get(lane.labelKey());
            renderClippedTrackLabel(laneName, false, ReplayUIPalette.withAlpha(lane.color(), 232), true, actionSlots);
            ImGui.separator();
        } finally {
            ImGui.popID();
        }
    }

    private static void renderAudioOverviewRow(float windowPosX, float arrowBtnSize,
            TimelineTrackColumnLayout.ActionSlots actionSlots, imgui.lordbanana.ImDrawList drawList) {
        ImGui.pushID("audio-overview");
        try {
            float btnPosY = ImGui.getCursorScreenPosY();
            // Same dot geometry as a curve lane, so both kinds of secondary row line up.
            float dotSize = Math.max(ReplayUI.scaleUi(5), arrowBtnSize * 0.42f);
            float dotX = windowPosX + ReplayUI.scaleUi(23);
            float dotY = btnPosY + arrowBtnSize * 0.5f;
            drawList.addCircleFilled(dotX, dotY, dotSize * 0.5f,
                    ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_INFO, 216));
            ImGui.setCursorPosX(ReplayUI.scaleUi(36));
            renderClippedTrackLabel(I18n.get("flashreplay.timeline.master.audio"), false,
                    ReplayUIPalette.TEXT_MUTED, true, actionSlots);
            ImGui.separator();
        } finally {
            ImGui.popID();
        }
    }

    /**
     * Draws a track label clipped to its slot ({@code labelClipWidth}) so long
     * names never overlap the adjacent action buttons. Shows a tooltip only
     * when the full label is actually clipped. {@code colour} is only read
     * when {@code hasColour} is set.
     */
    private static void renderClippedTrackLabel(String label, boolean disabled, int colour, boolean hasColour, TimelineTrackColumnLayout.ActionSlots actionSlots) {
        float labelX = ImGui.getCursorScreenPosX();
        // The clip rect starts one pixel above the cursor and is one text line with spacing tall,
        // as wide as the label slot.
        float labelY = ImGui.getCursorScreenPosY() - 1;
        float width = TimelineTrackColumnLayout.labelClipWidth(labelX, actionSlots);
        float height = ImGui.getTextLineHeightWithSpacing();
        // Clip the text to the slot, choose the font colour, then restore the state.
        ImGui.pushClipRect(labelX, labelY, labelX + width, labelY + height, true);
        if (disabled) ImGui.textDisabled(label);
        else if (hasColour) ImGui.textColored(colour, label);
        else ImGui.textUnformatted(label);
        ImGui.popClipRect();
        // The tooltip appears only when the measured text is wider than the slot; the hover check
        // refers to the text item just drawn.
        if (ImGui.isItemHovered() && ImGui.calcTextSizeX(label) > width) {
            ImGuiHelper.tooltip(label);
        }
    }

    /** actorId -> Actor lookup for per-frame row rendering (tint + visibility). */
    private static java.util.Map<UUID, com.mivefen.flashreplay.actor.Actor> actorsById(EditorScene editorScene) {
        // Built fresh on each call. Null actors and actors with a null id are left out.
        java.util.Map<UUID, com.mivefen.flashreplay.actor.Actor> map = new java.util.HashMap<>();
        for (com.mivefen.flashreplay.actor.Actor a : editorScene.actors()) {
            if (a != null && a.actorId != null) {
                // First occurrence wins for duplicate actor ids.
                map.putIfAbsent(a.actorId, a);
            }
        }
        return map;
    }

    /**
     * Renders an actor group header band: collapse/expand toggle, an actor colour swatch,
     * the actor name (clipped; double-click to rename in place), and a hide/show visibility
     * eye toggle. Mutates scene state through the actor scene helpers.
     */
    private static void renderActorHeader(EditorScene editorScene, EditorState editorState,
            TimelineRow.ActorHeaderRow header, @Nullable com.mivefen.flashreplay.actor.Actor actor,
            float windowPosX, float arrowBtnSize, float itemSpacingX,
            TimelineTrackColumnLayout.ActionSlots actionSlots, imgui.lordbanana.ImDrawList drawList) {
        UUID actorId = header.actorId();
        // The id prefix plus the actor id scopes this header's widgets to its actor.
        ImGui.pushID("hdr" + actorId);
        try {
            // Actor-group drag reorder: while this header is the one being dragged, offset
            // it by the mouse drag distance, like a repositioned track.
            boolean isBeingDragged = actorId.equals(TimelineWindow.repositioningActorId());
            float dragOffset = isBeingDragged
                    ? TimelineWindow.mouseY() - TimelineWindow.dragStartMouseY() : 0.0f;
            if (isBeingDragged) ImGui.setCursorPosY(ImGui.getCursorPosY() + dragOffset);

            // Read before the toggle button, so this frame's glyph shows the state before any
            // click.
            boolean isCollapsed = editorScene.collapsedActorIds().contains(actorId);
            ImGui.setCursorPosX(2);
            float btnPosY = ImGui.getCursorScreenPosY();
            // Collapse/expand toggle, at the tracks' arrow-button column position.
            if (ImGui.invisibleButton("##hdrCollapse", arrowBtnSize, arrowBtnSize)) {
                TimelineWindow.upgradeToSceneWrite();
                editorScene.toggleActorCollapsed(actorId);
                editorState.markDirty();
            }
            drawList.addText(windowPosX + 2, btnPosY, -1, isCollapsed ? "\uE5CF" : "\uE5CE");
            ImGuiHelper.tooltip(I18n.get(isCollapsed ? "flashreplay.timeline.actor_header.expand" : "flashreplay.timeline.actor_header.collapse"));

            ImGui.sameLine();
            // Actor colour swatch, in the element's own column (between the arrow and the
            // name) so it can never overlap either.
            float swatchX = windowPosX + 2 + arrowBtnSize + itemSpacingX;
            ImGui.setCursorPosX(swatchX - windowPosX);
            ImGui.invisibleButton("##hdrSwatch", arrowBtnSize, arrowBtnSize);
            // A missing actor falls back to grey. The 0xRRGGBB value is split into its channels
            // and repacked with full alpha.
            int rgbColour = actor != null ? actor.colour : 0x808080;
            int swatch = ReplayUIPalette.abgr(0xFF, (rgbColour >> 16) & 0xFF, (rgbColour >> 8) & 0xFF, rgbColour & 0xFF);
            // The swatch is inset 2 px at the top and bottom and 3 px on the right of the button
            // square.
            drawList.addRectFilled(swatchX, btnPosY + 2, swatchX + arrowBtnSize - 3, btnPosY + arrowBtnSize - 2, swatch);
            ImGui.sameLine();

            // Name: double-click to rename inline, else a clickable clipped label.
            String displayName = actor != null && actor.displayName != null && !actor.displayName.isEmpty()
                    ? actor.displayName : I18n.get("flashreplay.timeline.actor_header.unnamed");
            // The input is shown only for the actor being renamed and only while its field exists.
            if (actorId.equals(renamingActorId) && renameField != null) {
                ImGui.pushStyleVar(ImGuiStyleVar.ItemSpacing, 0.0f, 0.0f);
                ImGui.pushStyleVar(ImGuiStyleVar.FramePadding, 0.0f, 0.0f);
                ImGui.setNextItemWidth(TimelineTrackColumnLayout.labelClipWidth(ImGui.getCursorScreenPosX(), actionSlots));
                if (renameForceFocus) {
                    renameForceFocus = false;
                    ImGui.setKeyboardFocusHere();
                }
                boolean committed = ImGui.inputText("##hdrRename", renameField, 4160);
                if (committed || ImGui.isItemDeactivated()) {
                    String newName = ImGuiHelper.getString(renameField).trim();
                    // An empty name leaves the old name in place. The actor is looked up again
                    // after upgradeToSceneWrite and renamed only if it is still in the list.
                    if (!newName.isEmpty()) {
                        TimelineWindow.upgradeToSceneWrite();
                        com.mivefen.flashreplay.actor.Actor live = com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.find(editorScene.actors(), actorId);
                        if (live != null) live.displayName = newName;
                        editorState.markDirty();
                    }
                    // Rename state is cleared whether or not a name was applied.
                    renamingActorId = null;
                    renameField = null;
                }
                ImGui.popStyleVar(2);
            } else {
                boolean hidden = actor != null && !actor.visible;
                renderClippedTrackLabel(displayName, hidden, 0, false, actionSlots);
                // A double-click starts the rename, seeded with the current display name or an
                // empty string. A single click instead selects the actor using the snapshot's
                // actor order and the Ctrl and Shift modifiers.
                if (ImGui.isItemClicked(ImGuiMouseButton.Left) && ImGui.isMouseDoubleClicked(ImGuiMouseButton.Left)) {
                    renamingActorId = actorId;
                    renameField = ImGuiHelper.createResizableImString(actor != null && actor.displayName != null ? actor.displayName : "");
                    renameForceFocus = true;
                } else if (ImGui.isItemClicked(ImGuiMouseButton.Left)) {
                    java.util.List<UUID> ids = com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.snapshotActors(editorState).stream()
                            .map(a -> a.actorId).toList();
                    com.mivefen.flashreplay.editor.ui.actor.ActorPanelState.selectFromList(editorState, actorId, ids,
                            ImGui.getIO().getKeyCtrl(), ImGui.getIO().getKeyShift());
                }
            }

            // Visibility eye toggle in the right action column; toggles the actor's visibility.
            ImGui.sameLine();
            // The eye toggle uses the options slot of the track rows.
            float eyeX = actionSlots.optionsX();
            ImGui.setCursorPosX(eyeX - windowPosX);
            if (ImGui.invisibleButton("##hdrVisible", arrowBtnSize, arrowBtnSize)) {
                TimelineWindow.upgradeToSceneWrite();
                com.mivefen.flashreplay.actor.Actor live = com.mivefen.flashreplay.editor.ui.actor.ActorSceneAccess.find(editorScene.actors(), actorId);
                // Toggles visibility on the actor found again in the scene list; nothing changes
                // if it is gone, though the state is still marked dirty.
                if (live != null) live.visible = !live.visible;
                editorState.markDirty();
            }
            // A missing actor is shown as visible.
            boolean visible = actor == null || actor.visible;
            drawList.addText(eyeX - 2, btnPosY, -1, visible ? "\uE8F4" : "\uE8F5");
            ImGuiHelper.tooltip(I18n.get(visible ? "flashreplay.timeline.actor_header.hide" : "flashreplay.timeline.actor_header.show"));

            ImGui.separator();
            // Undo the drag offset so the row geometry below is not shifted.
            if (isBeingDragged) ImGui.setCursorPosY(ImGui.getCursorPosY() - dragOffset);
        } finally {
            ImGui.popID();
        }
    }
}
