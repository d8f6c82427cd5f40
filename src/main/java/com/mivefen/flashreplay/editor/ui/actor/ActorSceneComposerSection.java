/*
 * Renders the Actor panel's scene composer once per call. Each render first takes detached copies
 * of clips, clip placements, saved performance scenes and actor names, each under its own read
 * lock, and then builds the UI only from those copies. Every button routes through
 * ActorSceneAccess.mutate to a SceneComposerService call under the write lock and shows the result
 * as a short info overlay. Static fields keep the clip combo choice, the two search buffers and
 * the smoke-test flags between frames. A requested smoke run saves the current placements on one
 * render and applies that saved scene on a later render, because the saved scene only shows up in
 * the next snapshot.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorSearchFilter;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceClip;
import com.mivefen.flashreplay.actor.performance.ActorPerformanceScene;
import com.mivefen.flashreplay.actor.performance.PerformanceClipInstance;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.type.ImInt;
import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Scene composer section of the Actor panel.
 * <p>
 * A composed scene is a sequence of {@link PerformanceClipInstance} placements, each naming a
 * clip, a target actor and a tick. Placing writes to the editor scene (marking it dirty); Apply
 * merges the placement into the target actor. Placements can be saved as performance scenes
 * and applied again later.
 */
public final class ActorSceneComposerSection {

    /**
     * Index into the clip list chosen in the placer combo. It persists across frames, so
     * renderPlacer resets it to 0 whenever the clip list has shrunk below it.
     */
    private static final ImInt clipChoice = new ImInt(0);
    /**
     * Search text for the placement table. It is kept across frames so the filter survives
     * redraws.
     */
    private static final ImString instanceSearch = ImGuiHelper.createResizableImString("");
    /**
     * Search text for the saved performance-scene table, separate from the placement search.
     */
    private static final ImString performanceSceneSearch = ImGuiHelper.createResizableImString("");
    // Runtime smoke-test hooks: once requested, the next renders save the current placements
    // as a performance scene and then apply that saved scene.
    private static boolean runtimeSmokeRenderedPerformanceSceneControls;
    /**
     * Set by requestRuntimeSmokeSaveApply. It is cleared only once the saved scene has been
     * applied, or by resetRuntimeSmokePerformanceSceneControls.
     */
    private static boolean runtimeSmokeRequestedSaveApply;
    /**
     * Set after the requested save has been attempted, so later renders do not save a second scene
     * for the same request.
     */
    private static boolean runtimeSmokeSavedPerformanceScene;
    /**
     * Set once the requested scene has been applied. This is the final step of a smoke run.
     */
    private static boolean runtimeSmokeAppliedPerformanceScene;
    /**
     * Id of the scene saved under a smoke request. It stays empty until that save, and the scene
     * rows compare against it to find the scene to apply.
     */
    private static String runtimeSmokeSavedPerformanceSceneId = "";

    private ActorSceneComposerSection() {
    }

    /**
     * Renders the scene composer (visible even with no selection; the placer needs one).
     *
     * @param editorState composition data source for clips, instances, actors, and scenes.
     * @param selected actor to place on, or {@code null} for no selection
     */
    public static void render(EditorState editorState,
                              @Nullable Actor selected) {
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.composer.header"));

        // The snapshots are taken once, before any button can mutate the scene. Changes made
        // during this frame therefore appear only on the next render.
        List<ActorPerformanceClip> clips = snapshotClips(editorState);
        List<PerformanceClipInstance> instances = snapshotInstances(editorState);
        List<ActorPerformanceScene> performanceScenes = snapshotPerformanceScenes(editorState);
        Map<UUID, String> actorNames = snapshotActorNames(editorState);
        // With no clips the placer is hidden, but the saved-scene controls and the placement table
        // still render below.
        if (clips.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.composer.no_clips"));
        } else {
            renderPlacer(editorState, selected, clips);
        }
        // Saved-scene controls are drawn even when there are no placements, so existing saved
        // scenes can still be applied.
        renderPerformanceSceneControls(editorState, instances, performanceScenes);

        if (instances.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.composer.empty"));
            return;
        }

        // Maps clip id to name for row labels and search text. If a clip id repeats, the later
        // name wins because put overwrites.
        Map<String, String> clipNames = new LinkedHashMap<>();
        for (ActorPerformanceClip clip : clips) {
            clipNames.put(clip.id(), clip.name());
        }

        ImGui.textUnformatted(I18n.get("flashreplay.actor.search"));
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        ReplayUIInput.render("##ActorComposerSearch", instanceSearch);
        // Each placement is matched through its searchable text (clip name, actor name, tick), not
        // through its raw ids alone.
        List<PerformanceClipInstance> visible = ActorSearchFilter.filter(
                instances,
                placement -> searchablePlacement(placement, clipNames, actorNames),
                ImGuiHelper.getString(instanceSearch)
        );
        if (visible.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.composer.empty"));
            return;
        }

        // Same table flag value as the performance-scene table below.
        int flags = 24784;
        if (ImGui.beginTable("##ActorComposerTable", 4, flags)) {
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.composer.clip"), ImGuiTableColumnFlags.WidthStretch);
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.composer.actor"), ImGuiTableColumnFlags.WidthStretch);
            // Tick and action columns keep a fixed width scaled by ReplayUI.scaleUi. The clip and
            // actor columns share the rest of the width.
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.composer.tick"), ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(50));
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.composer.actions"), ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(150));

            for (PerformanceClipInstance instance : visible) {
                renderRow(editorState, instance, clipNames, actorNames);
            }
            ImGui.endTable();
        }
    }

    private static void renderPerformanceSceneControls(EditorState editorState,
                                                       List<PerformanceClipInstance> instances,
                                                       List<ActorPerformanceScene> performanceScenes) {
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.composer.scene.header"));
        // Records that the controls were drawn. This method never clears the flag; only the reset
        // method does.
        runtimeSmokeRenderedPerformanceSceneControls = true;

        // Saving needs at least one placement. The click is also checked against canSave, so a
        // disabled button can never trigger a save.
        boolean canSave = !instances.isEmpty();
        if (!canSave) ImGui.beginDisabled();
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.actor.composer.scene.save")) && canSave) {
            // The default name is numbered from the current count. For example, with two saved
            // scenes the new one is formatted with 3.
            savePerformanceScene(editorState, instances, performanceScenes.size());
        }
        // The smoke save runs at most once per request, and only once placements exist. It uses
        // the same performanceScenes snapshot, so the new scene is not listed until a later
        // render.
        if (runtimeSmokeRequestedSaveApply && !runtimeSmokeSavedPerformanceScene && canSave) {
            savePerformanceScene(editorState, instances, performanceScenes.size());
            runtimeSmokeSavedPerformanceScene = true;
        }
        // The hint tooltip is attached only while the button is disabled. AllowWhenDisabled lets
        // hovering still show it.
        if (!canSave) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.actor.composer.scene.save_hint"), ImGuiHoveredFlags.AllowWhenDisabled);
        }

        // With no saved scenes the search box and table are skipped entirely.
        if (performanceScenes.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.composer.scene.empty"));
            return;
        }

        ImGui.textUnformatted(I18n.get("flashreplay.actor.search"));
        ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
        ReplayUIInput.render("##ActorComposerSceneSearch", performanceSceneSearch);
        List<ActorPerformanceScene> visible = ActorSearchFilter.filter(
                performanceScenes,
                ActorSceneComposerSection::searchablePerformanceScene,
                ImGuiHelper.getString(performanceSceneSearch)
        );
        if (visible.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.actor.composer.scene.empty"));
            return;
        }

        int flags = 24784;
        if (ImGui.beginTable("##ActorPerformanceSceneTable", 3, flags)) {
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.composer.scene.name"), ImGuiTableColumnFlags.WidthStretch);
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.composer.scene.steps"), ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(56));
            ImGui.tableSetupColumn(I18n.get("flashreplay.actor.composer.actions"), ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(80));
            for (ActorPerformanceScene performanceScene : visible) {
                renderPerformanceSceneRow(editorState, performanceScene);
            }
            ImGui.endTable();
        }
    }

    private static void renderPerformanceSceneRow(EditorState editorState,
                                                  ActorPerformanceScene performanceScene) {
        // The scene id scopes the widget ids, so the identical Apply buttons in different rows
        // stay distinct.
        ImGui.pushID("performance_scene_" + performanceScene.id());
        ImGui.tableNextRow();
        ImGui.tableNextColumn();
        ImGui.textUnformatted(performanceScene.name());

        ImGui.tableNextColumn();
        // Step count is the number of clips plus the number of subscenes. For example, 2 clips and
        // 1 subscene show 3.
        ImGui.textDisabled(Integer.toString(performanceSceneStepCount(performanceScene)));

        ImGui.tableNextColumn();
        // A scene with zero steps cannot be applied, either by click or by the smoke run.
        boolean canApply = performanceSceneStepCount(performanceScene) > 0;
        if (!canApply) ImGui.beginDisabled();
        if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.composer.scene.apply")) && canApply) {
            applyPerformanceScene(editorState, performanceScene.id());
        }
        // The smoke apply fires once, and only on the row whose id equals the id recorded at save
        // time. It runs only after that save has been attempted.
        if (runtimeSmokeRequestedSaveApply
                && runtimeSmokeSavedPerformanceScene
                && !runtimeSmokeAppliedPerformanceScene
                && canApply
                && performanceScene.id().equals(runtimeSmokeSavedPerformanceSceneId)) {
            applyPerformanceScene(editorState, performanceScene.id());
            runtimeSmokeAppliedPerformanceScene = true;
            // Clearing the request finishes the smoke run. The saved and applied flags stay set
            // for the has… queries.
            runtimeSmokeRequestedSaveApply = false;
        }
        if (!canApply) ImGui.endDisabled();

        ImGui.popID();
    }

    /**
     * Search text is the name, id and step count joined by spaces, so a query can match any of the
     * three.
     */
    private static String searchablePerformanceScene(ActorPerformanceScene performanceScene) {
        return performanceScene.name()
                + " "
                + performanceScene.id()
                + " "
                + performanceSceneStepCount(performanceScene);
    }

    private static int performanceSceneStepCount(ActorPerformanceScene performanceScene) {
        return performanceScene.clips().size() + performanceScene.subscenes().size();
    }

    /**
     * Builds a placement's search text. The actor name is used when the stored id parses as a UUID
     * and names a known actor; otherwise the raw id string is used. An unknown clip id likewise
     * falls back to the id itself, giving text such as "Wave Alice 40".
     */
    private static String searchablePlacement(PerformanceClipInstance instance,
                                              Map<String, String> clipNames,
                                              Map<UUID, String> actorNames) {
        Optional<UUID> actorId = parseUuid(instance.actorId());
        String actorName = actorId.map(id -> actorNames.getOrDefault(id, instance.actorId()))
                .orElse(instance.actorId());
        return clipNames.getOrDefault(instance.clipId(), instance.clipId())
                + " "
                + actorName
                + " "
                + instance.atTick();
    }

    private static void renderPlacer(EditorState editorState,
                                     @Nullable Actor selected,
                                     List<ActorPerformanceClip> clips) {
        // Stale index guard. For example, a choice of 4 with only 3 clips falls back to the first
        // clip.
        if (clipChoice.get() >= clips.size()) {
            clipChoice.set(0);
        }

        if (!clips.isEmpty()) {
            String[] clipNames = new String[clips.size()];
            for (int i = 0; i < clips.size(); i++) {
                clipNames[i] = clips.get(i).name();
            }
            // The combo returns the chosen index, which is stored only when it differs from the
            // current one.
            int picked = ReplayUICombo.render("##fr_composer_clip", clipNames, clipChoice.get());
            if (picked != clipChoice.get()) {
                clipChoice.set(picked);
            }
        }

        // Placing needs a selected actor and a valid clip index. When canPlace is true, selected
        // is non-null at the place call.
        boolean canPlace = selected != null && clipChoice.get() < clips.size();
        String placeLabel = iconLabel(ICON_PLACE, I18n.get("flashreplay.actor.composer.place"));
        // The label is given to sameLineIfFits before the button itself is drawn.
        ReplayUIButtons.sameLineIfFits(placeLabel);

        if (!canPlace) ImGui.beginDisabled();
        if (ReplayUIButtons.primaryButton(placeLabel) && canPlace) {
            // The placement uses the chosen clip's id, the selected actor's UUID and the panel's
            // current tick.
            place(editorState, clips.get(clipChoice.get()).id(), selected.actorId, ActorPanelState.currentTick());
        }
        if (!canPlace) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.actor.composer.place_hint"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
    }

    private static void renderRow(EditorState editorState,
                                  PerformanceClipInstance instance,
                                  Map<String, String> clipNames,
                                  Map<UUID, String> actorNames) {
        // The instance id scopes the widget ids, so the Apply and Remove buttons stay distinct
        // across rows.
        ImGui.pushID("clip_instance_" + instance.id());
        ImGui.tableNextRow();

        ImGui.tableNextColumn();
        // A placement whose clip id is not in the clip snapshot shows an error-coloured
        // missing-clip label instead of a name.
        String clipName = clipNames.get(instance.clipId());
        if (clipName != null) {
            ImGui.textUnformatted(iconLabel(ICON_INSTANCE, clipName));
        } else {
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.actor.composer.missing_clip"));
        }

        ImGui.tableNextColumn();
        // The actor is shown as missing when the stored id is blank, malformed or not found among
        // the snapshot's actors.
        Optional<UUID> actorId = parseUuid(instance.actorId());
        if (actorId.isPresent() && actorNames.containsKey(actorId.get())) {
            ImGui.textUnformatted(actorNames.get(actorId.get()));
        } else {
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.actor.composer.missing_actor"));
        }

        ImGui.tableNextColumn();
        ImGui.textDisabled(Integer.toString(instance.atTick()));

        ImGui.tableNextColumn();
        String applyLabel = iconLabel(ICON_APPLY, I18n.get("flashreplay.actor.composer.apply"));
        // Apply and Remove pass only the instance id. The service resolves it inside the write
        // lock and reports whether it succeeded.
        if (ReplayUIButtons.primarySmallButton(applyLabel)) {
            applyInstance(editorState, instance.id());
        }

        String removeLabel = iconLabel(ICON_REMOVE, I18n.get("flashreplay.actor.composer.remove"));
        ReplayUIButtons.sameLineIfFits(removeLabel);
        if (ReplayUIButtons.dangerSmallButton(removeLabel)) {
            removeInstance(editorState, instance.id());
        }

        ImGui.popID();
    }

    private static void place(EditorState editorState,
                              String clipId,
                              UUID actorId,
                              int tick) {
        // A fresh random UUID with the "place-" prefix makes every click create a new, distinct
        // placement id.
        String id = "place-" + UUID.randomUUID();
        // A one-element array lets the lambda record its result, because a lambda cannot assign to
        // a local variable.
        boolean[] placed = {false};
        // If there is no current scene, mutate skips the action, so placed stays false and the
        // failure overlay is shown. The state is still marked dirty.
        ActorSceneAccess.mutate(editorState, scene -> placed[0] = SceneComposerService.addInstanceInScene(scene, id, clipId, actorId, tick).isPresent());
        ReplayUI.setInfoOverlayShort(I18n.get(placed[0] ? "flashreplay.actor.composer.placed" : "flashreplay.actor.composer.place_failed"));
    }

    private static void applyInstance(EditorState editorState, String instanceId) {
        boolean[] applied = {false};
        ActorSceneAccess.mutate(editorState, scene -> applied[0] = SceneComposerService.applyInstanceInScene(scene, instanceId));
        ReplayUI.setInfoOverlayShort(I18n.get(applied[0] ? "flashreplay.actor.composer.applied" : "flashreplay.actor.composer.apply_failed"));
    }

    private static void removeInstance(EditorState editorState, String instanceId) {
        boolean[] removed = {false};
        ActorSceneAccess.mutate(editorState, scene -> removed[0] = SceneComposerService.removeInstanceInScene(scene, instanceId));
        ReplayUI.setInfoOverlayShort(I18n.get(removed[0] ? "flashreplay.actor.composer.removed" : "flashreplay.actor.composer.remove_failed"));
    }

    private static void savePerformanceScene(EditorState editorState,
                                             List<PerformanceClipInstance> instances,
                                             int existingSceneCount) {
        // Scenes saved under a smoke request get the "runtime-scene-" prefix instead of "scene-".
        String id = (runtimeSmokeRequestedSaveApply ? "runtime-scene-" : "scene-") + UUID.randomUUID();
        String name = I18n.get("flashreplay.actor.composer.scene.default_name", existingSceneCount + 1);
        // The saved scene holds the given placement snapshot as its clips, with no subscenes and
        // null for the last argument.
        ActorPerformanceScene performanceScene = new ActorPerformanceScene(
                id,
                name,
                instances,
                List.of(),
                null
        );
        boolean[] saved = {false};
        ActorSceneAccess.mutate(editorState, scene -> saved[0] = SceneComposerService.savePerformanceSceneInScene(scene, performanceScene).isPresent());
        // The id is recorded even when the save reports failure, so the apply step matches on
        // whatever id this request produced.
        if (runtimeSmokeRequestedSaveApply) {
            runtimeSmokeSavedPerformanceSceneId = id;
        }
        ReplayUI.setInfoOverlayShort(I18n.get(
                saved[0] ? "flashreplay.actor.composer.scene.saved" : "flashreplay.actor.composer.scene.save_failed"
        ));
    }

    private static void applyPerformanceScene(EditorState editorState, String performanceSceneId) {
        boolean[] applied = {false};
        ActorSceneAccess.mutate(editorState, scene -> applied[0] = SceneComposerService.applyPerformanceSceneInScene(scene, performanceSceneId));
        ReplayUI.setInfoOverlayShort(I18n.get(
                applied[0] ? "flashreplay.actor.composer.scene.applied" : "flashreplay.actor.composer.scene.apply_failed"
        ));
    }

    /**
     * As in ActorSceneAccess, a missing current scene yields an empty list rather than null.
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

    private static List<PerformanceClipInstance> snapshotInstances(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene == null ? new ArrayList<>() : new ArrayList<>(scene.clipInstances());
        } finally {
            editorState.release(stamp);
        }
    }

    private static List<ActorPerformanceScene> snapshotPerformanceScenes(EditorState editorState) {
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            return scene == null ? new ArrayList<>() : new ArrayList<>(scene.performanceScenes());
        } finally {
            editorState.release(stamp);
        }
    }

    /**
     * Actors that are null or have a null id are skipped. A null display name becomes an empty
     * string, so such actors still count as present in the rows.
     */
    private static Map<UUID, String> snapshotActorNames(EditorState editorState) {
        Map<UUID, String> names = new LinkedHashMap<>();
        long stamp = editorState.acquireRead();
        try {
            EditorScene scene = editorState.getCurrentScene(stamp);
            if (scene != null) {
                for (Actor actor : scene.actors()) {
                    if (actor == null || actor.actorId == null) {
                        continue;
                    }
                    names.put(actor.actorId, actor.displayName == null ? "" : actor.displayName);
                }
            }
        } finally {
            editorState.release(stamp);
        }
        return names;
    }

    /**
     * Null, blank or malformed ids all yield an empty result. The catch handles the
     * IllegalArgumentException that UUID.fromString throws on bad input.
     */
    private static Optional<UUID> parseUuid(String value) {
        try {
            return value != null && !value.isBlank() ? Optional.of(UUID.fromString(value)) : Optional.empty();
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Clears every smoke-test flag and the recorded id, so a new run starts from nothing saved or
     * applied.
     */
    public static void resetRuntimeSmokePerformanceSceneControls() {
        runtimeSmokeRenderedPerformanceSceneControls = false;
        runtimeSmokeRequestedSaveApply = false;
        runtimeSmokeSavedPerformanceScene = false;
        runtimeSmokeAppliedPerformanceScene = false;
        runtimeSmokeSavedPerformanceSceneId = "";
    }

    /**
     * Takes effect on a later render: first the save in the controls, then the apply on the
     * matching row.
     */
    public static void requestRuntimeSmokeSaveApply() {
        runtimeSmokeRequestedSaveApply = true;
    }

    public static boolean hasRuntimeSmokeRenderedPerformanceSceneControls() {
        return runtimeSmokeRenderedPerformanceSceneControls;
    }

    /**
     * Sets the rendered flag from outside, matching what renderPerformanceSceneControls sets on
     * each draw.
     */
    public static void markRuntimeSmokeRenderedPerformanceSceneControls() {
        runtimeSmokeRenderedPerformanceSceneControls = true;
    }

    public static boolean hasRuntimeSmokeSavedPerformanceScene() {
        return runtimeSmokeSavedPerformanceScene;
    }

    public static boolean hasRuntimeSmokeAppliedPerformanceScene() {
        return runtimeSmokeAppliedPerformanceScene;
    }
    /**
     * Combines a glyph from ImGuiHelper.iconOrEmpty with the text label through
     * ReplayUIStatusBadge.compose.
     */
    private static String iconLabel(String glyph, String label) {
        return ReplayUIStatusBadge.compose(ImGuiHelper.iconOrEmpty(glyph), label);
    }

    /**
     * Glyph strings passed to iconLabel for the place button, the placement clip names, and the
     * apply and remove buttons.
     */
    private static final String ICON_PLACE    = "\ue03b";
    private static final String ICON_INSTANCE = "\ue02c";
    private static final String ICON_APPLY    = "\ue5ca";
    private static final String ICON_REMOVE   = "\ue872";
}
