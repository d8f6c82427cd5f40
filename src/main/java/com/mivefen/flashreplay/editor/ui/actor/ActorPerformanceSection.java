/*
 * Draws the actor panel's Performance tab: a take-recording toggle, a pending take review, a Bake
 * button, a searchable table of the current scene's clips, and a separate listing of the global
 * animation library. Reads take a stamp from EditorState.acquireRead and release it in a finally
 * block. Scene writes go through ActorSceneAccess.mutate with a PerformanceClipService call inside
 * the lambda. Baking builds a review draft from the selected actor's authored keyframe range, and
 * that draft is held until it is saved into the scene or discarded. State that must survive
 * between frames lives in static fields: the draft, the search text, the library listing cache and
 * a render flag.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorSearchFilter;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceTakeDraft;
import com.mivefen.flashreplay.actor.performance.GlobalAnimationLibrary;
import com.mivefen.flashreplay.actor.playback.ActorRecordingController;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.KeyframeTrack;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.type.ImString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Actor-panel Performance tab. Thin Dear-ImGui glue over
 * {@link PerformanceClipService}: every scene mutation is delegated there
 * and run through {@link ActorSceneAccess#mutate}.
 */
public final class ActorPerformanceSection {

    /**
     * Shared empty sentinel for "no authored range". Callers test length == 2 rather than
     * identity, so any empty array would behave the same.
     */
    private static final int[] NO_AUTHORED_RANGE = new int[0];

    /** Current editable take proposal, or {@code null} when no review is pending. */
    private static ActorPerformanceTakeDraft reviewDraft = null;

    /** Search filter for the clip table, retained across frames. */
    private static final ImString clipSearch = ImGuiHelper.createResizableImString("");
    /**
     * Set to true on every call to render. It is cleared and read only through the two public
     * methods at the end, so a caller can tell whether the tab has been drawn since the last
     * reset.
     */
    private static boolean runtimeSmokeRenderedPerformanceTab = false;

    /**
     * Static-only holder, so it cannot be instantiated.
     */
    private ActorPerformanceSection() {}

    /** {@code true} while a take proposal waits for save-or-discard. */
    public static boolean hasReviewDraft() {
        // A draft can exist without a pending review, so both checks are needed before callers
        // offer save or discard.
        return reviewDraft != null && reviewDraft.isReviewPending();
    }

    /** Saves a pending review draft, if any. */
    public static void saveReviewDraft(EditorState editorState) {
        // Reads the static field once so the null check and the save act on the same object.
        ActorPerformanceTakeDraft draft = reviewDraft;
        if (draft != null && draft.isReviewPending()) {
            saveReview(editorState, draft);
        }
    }

    /** Discards a pending review draft, if any. */
    public static void discardReviewDraft() {
        ActorPerformanceTakeDraft draft = reviewDraft;
        if (draft != null && draft.isReviewPending()) {
            reviewDraft = PerformanceClipService.discardReviewedTake(draft);
            // The overlay only appears when a pending draft existed, so calling this with nothing
            // pending has no effect.
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.performance.discarded"));
            reviewDraft = null;
        }
    }

    /**
     * The tick is read once per frame and passed to every row, so each Apply click uses the same
     * playhead tick. Clips are copied under a read lock, so deletes or imports triggered by this
     * frame's buttons only show up in the next frame's snapshot.
     */
    public static void render(EditorState editorState, @Nullable Actor selected) {
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.performance.header"));
        runtimeSmokeRenderedPerformanceTab = true;
        int tick = ActorPanelState.currentTick();
        List<ActorPerformanceClip> clips = snapshotClips(editorState);
        int[] range = authoredRange(editorState, selected);

        // Take-recording start/stop; stopping an active take is always allowed.
        renderTakeRecorder(selected);

        // A proposed take waits here for save-or-discard.
        renderReviewDraft(editorState, selected);

        // Bake only with a selected actor and an authored range.
        boolean canBake = selected != null && range.length == 2;
        if (!canBake) {
            ImGui.beginDisabled();
        }
        // The button is still drawn while disabled so its tooltip can show. The && canBake check
        // also keeps selected from being dereferenced when it is null.
        if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.actor.performance.bake")) && canBake) {
            prepareReview(editorState, clips, selected.actorId, range[0], range[1]);
        }
        if (!canBake) {
            ImGui.endDisabled();
            if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                ImGui.setTooltip(I18n.get("flashreplay.actor.performance.bake_hint"));
            }
        }

        // With no clips the method returns here, so neither the search box nor the table is drawn.
        if (clips.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.performance.empty"));
            return;
        }

        ImGui.textUnformatted(I18n.get("flashreplay.actor.search"));
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        ReplayUIInput.render("##ActorPerformanceSearch", clipSearch);
        // Filters by clip name using the retained search text. The table then shows only this
        // filtered sublist.
        List<ActorPerformanceClip> visible = ActorSearchFilter.filter(clips, ActorPerformanceClip::name, ImGuiHelper.getString(clipSearch));
        if (visible.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.performance.search_empty"));
            return;
        }

        // NoSavedSettings | RowBg | BordersInnerH | SizingStretchProp
        int flags = 24784;
        // ImGui requires endTable only when beginTable returned true, so returning early here
        // keeps the begin and end calls paired.
        if (!ImGui.beginTable("##ActorPerformanceTable", 4, flags)) {
            return;
        }
        ImGui.tableSetupColumn(I18n.get("flashreplay.actor.performance.slot"), ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(40));
        ImGui.tableSetupColumn(I18n.get("flashreplay.actor.performance.name"), ImGuiTableColumnFlags.WidthStretch);
        ImGui.tableSetupColumn(I18n.get("flashreplay.actor.performance.duration"), ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(70));
        ImGui.tableSetupColumn(I18n.get("flashreplay.actor.performance.actions"), ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(150));

        // Slot numbers are 1-based positions in the filtered list, not stable clip ids. For
        // example, if only the second of three clips matches the search, it shows as slot 1.
        for (int i = 0; i < visible.size(); i++) {
            ActorPerformanceClip clip = visible.get(i);
            // A null entry is skipped but still uses up its index, so the next row's slot number
            // jumps by one.
            if (clip != null) {
                renderRow(editorState, selected, clip, i + 1, tick);
            }
        }
        ImGui.endTable();
    }

    /**
     * Toggling while recording always stops the take. Starting passes the selected actor's id to
     * the controller, and the button is disabled when nothing is selected.
     */
    private static void renderTakeRecorder(@Nullable Actor selected) {
        ActorRecordingController recorder = ActorRecordingController.INSTANCE;
        boolean recording = recorder.isRecording();
        ImGui.textColored(recording ? ReplayUIPalette.STATUS_WARNING : ReplayUIPalette.STATUS_INFO, I18n.get(
                recording ? "flashreplay.actor.performance.rec_on" : "flashreplay.actor.performance.rec_off"));

        // Stopping an active take is always allowed; starting needs a selected actor.
        boolean canToggle = recording || selected != null;
        if (!canToggle) {
            ImGui.beginDisabled();
        }
        String label = I18n.get(recording ? "flashreplay.actor.performance.stop_rec" : "flashreplay.actor.performance.start_rec");
        boolean clicked = recording ? ReplayUIButtons.dangerButton(label) : ReplayUIButtons.primaryButton(label);
        if (clicked && canToggle) {
            // The actor id is null only when stopping with no selection. The controller's return
            // value, the new recording state, picks which overlay message appears.
            boolean nowRecording = recorder.toggle(selected == null ? null : selected.actorId);
            ReplayUI.setInfoOverlayShort(I18n.get(
                    nowRecording ? "flashreplay.actor.performance.rec_started" : "flashreplay.actor.performance.rec_stopped"));
        }
        if (!canToggle) {
            ImGui.endDisabled();
            if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                ImGui.setTooltip(I18n.get("flashreplay.actor.performance.rec_hint_disabled"));
            }
        }
        ImGui.textDisabled(I18n.get("flashreplay.actor.performance.rec_hint"));
    }

    /**
     * The section shows whenever a draft object exists, even one no longer pending; Save is then
     * disabled through canSave.
     */
    private static void renderReviewDraft(EditorState editorState, @Nullable Actor selected) {
        ActorPerformanceTakeDraft draft = reviewDraft;
        if (draft == null) {
            return;
        }
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.performance.review_header"));
        ImGui.textDisabled(I18n.get(
                "flashreplay.actor.performance.review_status", draft.clip().name(), draft.clip().durationTicks()));

        // Only save onto the actor the take was prepared for.
        boolean canSave = selected != null && selected.actorId.equals(draft.actorId()) && draft.isReviewPending();
        if (!canSave) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.actor.performance.save")) && canSave) {
            saveReview(editorState, draft);
        }
        if (!canSave) {
            ImGui.endDisabled();
            if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                ImGui.setTooltip(I18n.get("flashreplay.actor.performance.save_hint"));
            }
        }
        // sameLineIfFits is given the Discard label before the button is drawn, so the fit check
        // measures the button that follows.
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.performance.discard"));
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.performance.discard"))) {
            reviewDraft = PerformanceClipService.discardReviewedTake(draft);
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.performance.discarded"));
            reviewDraft = null;
        }
    }

    private static void renderRow(EditorState editorState, @Nullable Actor selected, ActorPerformanceClip clip, int slot,
            int tick) {
        // Every row uses the same button labels, so pushing the clip id gives each row's buttons
        // distinct ImGui IDs. The popID at the end must stay matched with this call.
        ImGui.pushID("perf_clip_" + clip.id());
        ImGui.tableNextRow();

        ImGui.tableNextColumn();
        ImGui.textUnformatted(Integer.toString(slot));

        ImGui.tableNextColumn();
        ImGui.textUnformatted(clip.name());

        ImGui.tableNextColumn();
        ImGui.textDisabled(I18n.get("flashreplay.actor.performance.duration_value", clip.durationTicks()));

        ImGui.tableNextColumn();
        boolean canApply = selected != null;
        if (!canApply) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.performance.apply")) && canApply) {
            // Applies at the tick captured at the start of render, not one re-read at click time.
            apply(editorState, selected.actorId, tick, clip.id());
        }
        if (!canApply) {
            ImGui.endDisabled();
            if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
                ImGui.setTooltip(I18n.get("flashreplay.actor.performance.apply_hint"));
            }
        }
        // Copy the clip into the cross-scene global library.
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.performance.to_library"));
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.performance.to_library"))) {
            try {
                // save returns the written file name, which is shown in the overlay. Clearing the
                // cache makes the library listing pick the new file up.
                String file = GlobalAnimationLibrary.save(clip);
                libraryCache = null; // force re-list on next render
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.performance.saved_to_library", file));
            } catch (IOException e) {
                FlashReplay.LOGGER.error("[Flash Replay] Library save failed", e);
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.performance.library_save_failed"));
            }
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.actor.performance.to_library_tooltip"));
        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.performance.delete"));
        if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.actor.performance.delete"))) {
            // Deletes at once with no confirmation. The row is still drawn for the rest of this
            // frame because the table iterates the earlier snapshot.
            delete(editorState, clip.id());
        }
        ImGui.popID();
    }

    /** Cached library listing; refreshed on demand. */
    private static List<GlobalAnimationLibrary.Entry> libraryCache = null;

    /**
     * Renders the global animation library. Unlike the scene list above this
     * is cross-scene: importing a clip adds it to the current scene, so it
     * needs no selected actor.
     */
    public static void renderGlobalLibrary(EditorState editorState) {
        // The directory is listed only when the cache is null. Refresh, a successful save to the
        // library and a delete all null it, so the cost of listing is paid once per change rather
        // than every frame.
        ImGui.spacing();
        ImGui.textDisabled(I18n.get("flashreplay.actor.performance.library_header"));
        ReplayUIButtons.sameLineIfTextFits(I18n.get("flashreplay.actor.performance.library_refresh"));
        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.performance.library_refresh"))) {
            libraryCache = null;
        }
        if (libraryCache == null) {
            libraryCache = GlobalAnimationLibrary.list();
        }
        if (libraryCache.isEmpty()) {
            ImGui.textWrapped(I18n.get("flashreplay.actor.performance.library_empty"));
            return;
        }
        int i = 0;
        for (GlobalAnimationLibrary.Entry entry : libraryCache) {
            // IDs come from the loop position rather than the file name, so they only need to be
            // unique within this frame's listing.
            ImGui.pushID("lib_anim_" + i++);
            ImGui.textUnformatted(entry.clip().name());
            // Duration stays on the same line only if it still fits.
            String libDuration = I18n.get("flashreplay.actor.performance.duration_value", entry.clip().durationTicks());
            ReplayUIButtons.sameLineIfTextFits(libDuration);
            ImGui.textDisabled(libDuration);
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.performance.library_import"));
            if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.performance.library_import"))) {
                ActorPerformanceClip clip = entry.clip();
                // Import needs no selected actor because it only adds the clip to the current
                // scene through the locked mutation path.
                ActorSceneAccess.mutate(editorState, scene -> PerformanceClipService.importClipIntoScene(scene, clip));
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.performance.library_imported", clip.name()));
            }
            ImGuiHelper.tooltip(I18n.get("flashreplay.actor.performance.library_import_tooltip"));
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.performance.delete"));
            if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.actor.performance.delete"))) {
                // The cache is cleared whether or not the delete succeeded, so the next frame
                // relists the directory either way.
                boolean removed = GlobalAnimationLibrary.delete(entry.fileName());
                libraryCache = null;
                ReplayUI.setInfoOverlayShort(I18n.get(
                        removed ? "flashreplay.actor.performance.library_deleted" : "flashreplay.actor.performance.library_delete_failed"));
            }
            ImGui.popID();
        }
    }

    /**
     * The id and the default name are derived separately. With existing clips take-1 and take-3
     * (size 2), the id search starts at take-3, finds it taken, and returns take-4, while the name
     * is built from 2 + 1 = 3.
     */
    private static void prepareReview(EditorState editorState, List<ActorPerformanceClip> existing, UUID actorId,
            int start, int end) {
        String id = nextClipId(existing);
        String name = I18n.get("flashreplay.actor.performance.default_name", existing.size() + 1);
        // Read-only: the scene is only changed once the take is saved.
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            // Overwrites any earlier draft, pending or not. It becomes null when there is no scene
            // or the service returns an empty Optional, which also hides the review section.
            reviewDraft = scene == null ? null
                    : PerformanceClipService.prepareTakeReview(scene, actorId, id, name, start, end).orElse(null);
        } finally {
            editorState.release(stamp);
        }
        // Only a successfully built draft is announced; a failed bake shows no overlay.
        if (reviewDraft != null) {
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.performance.review_ready"));
        }
    }

    /**
     * A one-element array carries the result out of the lambda, which can only capture effectively
     * final locals. If saving fails, the draft stays in place so the user can retry or discard it.
     */
    private static void saveReview(EditorState editorState, ActorPerformanceTakeDraft draft) {
        boolean[] saved = {false};
        // saved stays false unless the lambda runs and the service reports success.
        ActorSceneAccess.mutate(editorState, scene -> saved[0] = PerformanceClipService.saveReviewedTake(scene, draft));
        if (saved[0]) {
            reviewDraft = null;
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.performance.saved"));
        }
    }

    /**
     * The overlay reports failure whenever applied stays false, including when the mutation lambda
     * never runs.
     */
    private static void apply(EditorState editorState, UUID actorId, int tick, String clipId) {
        boolean[] applied = {false};
        ActorSceneAccess.mutate(editorState, scene -> applied[0] = PerformanceClipService.applyToActorInScene(scene, actorId, tick, clipId));
        ReplayUI.setInfoOverlayShort(I18n.get(
                applied[0] ? "flashreplay.actor.performance.applied" : "flashreplay.actor.performance.apply_failed"));
    }

    /**
     * Gives no overlay feedback, unlike apply.
     */
    private static void delete(EditorState editorState, String clipId) {
        ActorSceneAccess.mutate(editorState, scene -> PerformanceClipService.deleteClipInScene(scene, clipId));
    }

    /**
     * Copies the list under the read lock so the caller can iterate it after the lock is released.
     * Returns an empty mutable list when there is no current scene.
     */
    private static List<ActorPerformanceClip> snapshotClips(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene == null ? new ArrayList<>() : new ArrayList<>(scene.performanceClips());
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Min/max keyframe tick across the actor's pose + motion tracks. An empty
     * array when nothing is authored yet - the Bake button stays disabled then.
     */
    private static int[] authoredRange(EditorState editorState, @Nullable Actor actor) {
        if (actor == null) {
            return NO_AUTHORED_RANGE;
        }
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene == null) {
                return NO_AUTHORED_RANGE;
            }
            Integer min = null;
            Integer max = null;
            // Only the pose and motion track indexes are consulted. A negative or too-large index,
            // such as -1, is skipped. Example: pose keys from 10 to 40 and motion keys from 5 to
            // 30 give [5, 40].
            for (int index : new int[]{actor.tracks.poseTrackIndex, actor.tracks.motionTrackIndex}) {
                if (index < 0 || index >= scene.keyframeTracks.size()) {
                    continue;
                }
                KeyframeTrack track = scene.keyframeTracks.get(index);
                // Skipped because firstKey and lastKey on an empty SortedMap throw
                // NoSuchElementException.
                if (track.keyframesByTick.isEmpty()) {
                    continue;
                }
                int first = track.keyframesByTick.firstKey();
                int last = track.keyframesByTick.lastKey();
                min = min == null ? first : Math.min(min, first);
                max = max == null ? last : Math.max(max, last);
            }
            return min == null ? NO_AUTHORED_RANGE : new int[]{min, max};
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * The search starts at size + 1 and counts up until it reaches an unused "take-N" id. This
     * loop always ends, because the list holds at most size ids and it can only skip that many
     * values.
     */
    private static String nextClipId(List<ActorPerformanceClip> existing) {
        int index = existing.size() + 1;
        while (containsId(existing, "take-" + index)) {
            index++;
        }
        return "take-" + index;
    }

    /**
     * Linear scan that skips null entries, matching how the table treats them.
     */
    private static boolean containsId(List<ActorPerformanceClip> clips, String id) {
        for (ActorPerformanceClip clip : clips) {
            if (clip != null && id.equals(clip.id())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the flag that render sets, so a later hasRuntimeSmokeRenderedPerformanceTab call only
     * reflects renders after this point.
     */
    public static void resetRuntimeSmokeRenderedPerformanceTab() {
        runtimeSmokeRenderedPerformanceTab = false;
    }

    /**
     * Reports whether render has run since the last reset.
     */
    public static boolean hasRuntimeSmokeRenderedPerformanceTab() {
        return runtimeSmokeRenderedPerformanceTab;
    }
}
