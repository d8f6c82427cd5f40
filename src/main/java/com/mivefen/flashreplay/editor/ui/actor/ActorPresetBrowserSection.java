/*
 * Stores the selected actor as a named preset in the on-disk repository and lists the stored
 * presets with Apply and Delete buttons. render draws the save row first, then the cached listing.
 * That listing is reread only after this section saves or deletes successfully, or when the
 * presets folder changes. Saving encodes the actor's pose keyframe at the panel tick to JSON and
 * picks an id that does not replace a preset of another name. Applying runs the repository's apply
 * on the scene's actor inside ActorSceneAccess.mutate, then writes the decoded pose as a keyframe
 * at the current tick. A static flag records drawing for runtime-smoke checks.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.google.gson.JsonObject;
import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.BodyPartPoseCodecs;
import com.mivefen.flashreplay.actor.preset.ActorEquipmentAdapterRegistry;
import com.mivefen.flashreplay.actor.preset.ActorPreset;
import com.mivefen.flashreplay.actor.preset.ActorPresetRepository;
import com.mivefen.flashreplay.actor.preset.ActorStudioPresetCatalog;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.impl.ActorPoseKeyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.type.ImString;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Actor presets stored in the on-disk preset repository.
 *
 * <p>Saves the selected actor (with its pose at the current panel tick) under a
 * name, and lists the stored presets with Apply and Delete actions.
 */
public final class ActorPresetBrowserSection {
  /**
   * Name typed for the next save; it is cleared only after a successful save, so a failed save
   * leaves the text in place for a retry.
   */
  private static final ImString saveName =
      ImGuiHelper.createResizableImString("");

  /** Runtime-smoke hook: set on every frame this section draws. */
  private static boolean runtimeSmokeRendered = false;

  /**
   * Preset listing, cached across frames. Invalidated by this section's own
   * save and delete (dirty flag) and by a change of the presets folder.
   */
  @Nullable private static List<ActorPreset> cachedPresets = null;
  /**
   * Folder the cached listing came from; it is null until the first listing.
   */
  @Nullable private static Path cachedPresetsFolder = null;
  /**
   * Starts true so the first frame reads the repository.
   */
  private static boolean presetsCacheDirty = true;

  private ActorPresetBrowserSection() {
  }

  /**
   * A null selected still lists the stored presets, but Save and Apply are disabled.
   */
  public static void render(EditorState editorState, @Nullable Actor selected) {
    ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.preset.repo.header"));
    runtimeSmokeRendered = true;

    // A null repository ends the section after a notice, and nothing else is drawn.
    final ActorPresetRepository repository = ActorStudioPresetCatalog.repository();
    if (repository == null) {
      ImGui.textDisabled(I18n.get("flashreplay.actor.preset.repo.unavailable"));
      ImGuiHelper.tooltip(I18n.get("flashreplay.actor.preset.repo.unavailable_tooltip"));
      return;
    }

    renderSaveRow(editorState, selected, repository);

    // Read after the save row, so a save made this frame has already marked the cache dirty and
    // the new preset shows in the same frame.
    final List<ActorPreset> presets = listPresets(repository);
    if (presets.isEmpty()) {
      ImGui.textDisabled(I18n.get("flashreplay.actor.preset.repo.empty"));
      return;
    }

    // NoSavedSettings | RowBg | BordersInnerH | SizingStretchProp
    final int tableFlags = 24784;
    if (ImGui.beginTable("##ActorPresetRepoTable", 2, tableFlags)) {
      ImGui.tableSetupColumn(
          I18n.get("flashreplay.actor.preset.name"), ImGuiTableColumnFlags.WidthStretch);
      // Apply + Delete on one line.
      ImGui.tableSetupColumn(
          I18n.get("flashreplay.actor.preset.actions"),
          ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(150));
      for (ActorPreset preset : presets) {
        if (preset != null) {
          renderRow(editorState, selected, repository, preset);
        }
      }
      ImGui.endTable();
    }
  }

  private static void renderSaveRow(
      EditorState editorState, @Nullable Actor selected, ActorPresetRepository repository) {
    // The name box takes 60% of the remaining width, and Save follows on the same line when it
    // fits.
    ImGui.setNextItemWidth(ImGui.getContentRegionAvailX() * 0.6f);
    ReplayUIInput.render("##ActorPresetRepoName",
        I18n.get("flashreplay.actor.preset.repo.name_hint"), saveName);
    ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.preset.repo.save"));
    // Blank covers empty and whitespace-only text; the name is trimmed before use, so " Hero " is
    // saved as "Hero".
    final boolean canSave = selected != null && !ImGuiHelper.getString(saveName).isBlank();
    if (!canSave) {
      ImGui.beginDisabled();
    }
    // canSave is repeated after the click to guard the call, which needs a non-null selected.
    if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.preset.repo.save")) && canSave) {
      saveToRepository(editorState, selected, repository,
          ImGuiHelper.getString(saveName).trim());
    }
    if (!canSave) {
      ImGui.endDisabled();
      if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
        ImGui.setTooltip(I18n.get("flashreplay.actor.preset.repo.save_hint"));
      }
    }
  }

  private static void renderRow(EditorState editorState, @Nullable Actor selected,
      ActorPresetRepository repository, ActorPreset preset) {
    // ID scope per preset id keeps each row's Apply and Delete buttons distinct.
    ImGui.pushID("repo_preset_" + preset.id());
    ImGui.tableNextRow();

    ImGui.tableNextColumn();
    ImGui.textUnformatted(preset.name());

    ImGui.tableNextColumn();
    final boolean canApply = selected != null;
    if (!canApply) {
      ImGui.beginDisabled();
    }
    if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.preset.apply")) && canApply) {
      applyFromRepository(editorState, selected, repository, preset);
    }
    if (!canApply) {
      ImGui.endDisabled();
      if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
        ImGui.setTooltip(I18n.get("flashreplay.actor.preset.apply_hint"));
      }
    }
    ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.preset.delete"));
    // Delete acts at once and has no disabled state. The list being drawn this frame is left as it
    // is; only the dirty flag changes, so the next read rebuilds it.
    if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.actor.preset.delete"))) {
      final ActorPresetRepository.Result<Void> deleted = repository.delete(preset.id());
      // Only success marks the cache dirty; a failed delete keeps the listing and shows the error
      // overlay.
      if (deleted.isOk()) {
        presetsCacheDirty = true;
      }
      ReplayUI.setInfoOverlayShort(
          deleted.isOk()
              ? I18n.get("flashreplay.actor.preset.repo.deleted")
              : I18n.get("flashreplay.actor.preset.repo.error"));
    }

    ImGui.popID();
  }

  private static void saveToRepository(EditorState editorState, Actor selected,
      ActorPresetRepository repository, String name) {
    final ActorEquipmentAdapterRegistry adapters = ActorStudioPresetCatalog.adapters();
    // The pose is read under its own read lock before any repository call. When the actor has no
    // pose keyframe at the tick, it is an empty object and the save still goes ahead.
    final JsonObject pose = currentPoseJson(editorState, selected);
    // A stored preset with the same name is overwritten; an id taken by a
    // preset with a different name gets a suffix instead.
    final String id = uniqueIdFor(repository, name);
    // Checked before saving, so the overlay can say whether an existing preset at this id was
    // replaced.
    final boolean overwrotePreset = repository.load(id).isPresent();
    final ActorPresetRepository.Result<ActorPreset> built =
        repository.fromActor(
            selected, id, name, adapters, pose, System.currentTimeMillis());
    // A failed build stops here without saving, and the name box keeps its text.
    if (!built.isOk() || built.value() == null) {
      ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.preset.repo.error"));
      return;
    }
    final ActorPresetRepository.Result<Void> saved = repository.save(built.value());
    if (saved.isOk()) {
      presetsCacheDirty = true;
      saveName.set("");
    }
    ReplayUI.setInfoOverlayShort(
        saved.isOk()
            ? I18n.get(overwrotePreset
                ? "flashreplay.actor.preset.repo.overwritten"
                : "flashreplay.actor.preset.repo.saved")
            : I18n.get("flashreplay.actor.preset.repo.error"));
  }

  /**
   * An id that never overwrites a preset with a different name: the name
   * itself when it is free or holds a preset of the same name (case-insensitive),
   * else the first {@code name-N} (N from 2 to 999) that qualifies, falling back
   * to the name.
   */
  private static String uniqueIdFor(ActorPresetRepository repository, String name) {
    // Example: if id "Hero" holds a preset named "Hero", saving "Hero" reuses that id. If it holds
    // one named "Villain", "Hero-2" is tried next and used if it is free or holds a preset named
    // "Hero".
    final Optional<ActorPreset> collision = repository.load(name);
    if (collision.isEmpty() || name.equalsIgnoreCase(collision.get().name())) {
      return name;
    }
    for (int n = 2; n < 1000; n++) {
      final String candidate = name + "-" + n;
      final Optional<ActorPreset> taken = repository.load(candidate);
      if (taken.isEmpty() || name.equalsIgnoreCase(taken.get().name())) {
        return candidate;
      }
    }
    // Reached only when the plain name and every id from name-2 to name-999 hold presets of other
    // names; the plain name is then returned even though it is taken.
    return name;
  }

  /**
   * Every preset in the presets folder, cached (see the cache fields). Disk
   * changes made outside this section in the same folder are not re-scanned.
   */
  private static List<ActorPreset> listPresets(ActorPresetRepository repository) {
    final Path folder = repository.presetsFolder();
    // folder.equals(null) is false, so a null cached folder also forces a reload.
    if (presetsCacheDirty || cachedPresets == null || !folder.equals(cachedPresetsFolder)) {
      cachedPresets = repository.list();
      cachedPresetsFolder = folder;
      presetsCacheDirty = false;
    }
    // The cached list itself is returned and shared across frames until the next reload replaces
    // it.
    return cachedPresets;
  }

  private static void applyFromRepository(EditorState editorState, Actor selected,
      ActorPresetRepository repository, ActorPreset preset) {
    final ActorEquipmentAdapterRegistry adapters = ActorStudioPresetCatalog.adapters();
    // The tick is read before the mutation, so the keyframe lands at the panel tick of the click.
    final int tick = ActorPanelState.currentTick();
    final boolean[] applied = {false};
    ActorSceneAccess.mutate(editorState, scene -> {
      // Looks the actor up by id in the scene being mutated, so changes land on the scene's own
      // instance. If that actor is gone, applied stays false and the failure overlay shows.
      final Actor liveActor = findActor(scene, selected.actorId);
      if (liveActor == null) {
        return;
      }
      final ActorPresetRepository.Result<JsonObject> poseRead =
          repository.apply(
              preset, liveActor, adapters, ActorStudioPresetCatalog.usernameProfiles());
      if (poseRead.isOk() && poseRead.value() != null) {
        // The keyframe is written only when the returned JSON decodes to a non-empty part map.
        // applied is set once the repository apply succeeds, even if no pose is written.
        BodyPartPoseCodecs.decodeParts(poseRead.value())
            .filter(parts -> !parts.isEmpty())
            .ifPresent(parts -> ActorCommandHistory.setActorPoseKeyframeInScene(
                scene,
                liveActor.actorId,
                tick,
                parts,
                "Apply actor preset pose"));
        applied[0] = true;
      }
    });
    // Unlike the scene pose presets, a failed apply here also shows an overlay.
    ReplayUI.setInfoOverlayShort(I18n.get(
        applied[0]
            ? "flashreplay.actor.preset.repo.applied"
            : "flashreplay.actor.preset.repo.apply_failed"));
  }

  private static @Nullable Actor findActor(EditorScene scene, UUID actorId) {
    // Linear scan over the scene's actors that skips nulls; returns null when no actor has the id.
    for (Actor actor : scene.actors()) {
      if (actor != null && actorId.equals(actor.actorId)) {
        return actor;
      }
    }
    return null;
  }

  /** The actor's pose keyframe at the current panel tick, encoded; empty object when there is none. */
  private static JsonObject currentPoseJson(EditorState editorState, Actor actor) {
    final int tick = ActorPanelState.currentTick();
    final long stamp = editorState.acquireRead();
    try {
      final EditorScene scene = editorState.getCurrentScene(stamp);
      if (scene == null) {
        return new JsonObject();
      }
      // A negative or out-of-range track index, or no non-empty pose keyframe at exactly this
      // tick, gives an empty object.
      final int trackIndex = actor.tracks.poseTrackIndex;
      if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
        return new JsonObject();
      }
      final Keyframe keyframe = scene.keyframeTracks.get(trackIndex).keyframesByTick.get(tick);
      if (keyframe instanceof final ActorPoseKeyframe pose && !pose.parts.isEmpty()) {
        // The parts are copied under the lock and then encoded, so the keyframe's own map is not
        // read after release.
        return BodyPartPoseCodecs.encodeParts(new LinkedHashMap<>(pose.parts));
      }
      return new JsonObject();
    } finally {
      editorState.release(stamp);
    }
  }

  /** Runtime-smoke reset: clears the rendered flag. */
  public static void resetRuntimeSmokeRendered() {
    runtimeSmokeRendered = false;
  }

  public static boolean hasRuntimeSmokeRendered() {
    return runtimeSmokeRendered;
  }
}
