/*
 * Draws the scene's pose-preset list: a Save button, a name filter and a three-column table whose
 * rows apply, rename or delete a preset. Each frame starts from copies taken under the editor's
 * read lock: the scene's preset list and the selected actor's pose at the panel tick. Every edit
 * goes through ActorSceneAccess.mutate into PosePresetService. Rename text lives in per-preset
 * buffers that last across frames; they are dropped when the current scene object changes or a
 * preset is deleted. A static flag records that the section was drawn, for runtime-smoke checks.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.actor.Actor;
import com.mivefen.flashreplay.actor.ActorSearchFilter;
import com.mivefen.flashreplay.actor.BodyPartPose;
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Saved actor-pose presets of the current scene.
 *
 * <p>Save captures the selected actor's pose keyframe at
 * {@link ActorPanelState#currentTick()} as a new preset; each row can apply the
 * preset to the selected actor, rename it or delete it.
 */
public final class ActorPosePresetSection {
  /** Per-preset inline-rename buffers, keyed by preset id. */
  private static final Map<String, ImString> renameBuffers = new LinkedHashMap<>();

  /** The scene whose presets {@link #renameBuffers} belong to. */
  @Nullable
  private static EditorScene renameBuffersScene = null;

  /**
   * Filter text shared by every frame and scene; it is not cleared when the scene changes, so a
   * leftover query can hide every row and show the search_empty text instead.
   */
  private static final ImString presetSearch =
      ImGuiHelper.createResizableImString("");

  /** Runtime-smoke hook: has the Pose preset tab rendered this run? */
  private static boolean runtimeSmokeRenderedPosePresetTab = false;

  private ActorPosePresetSection() {
  }

  /**
   * Call once per frame inside an ImGui window; a null selected still lists presets but disables
   * Save and every Apply button.
   */
  public static void render(EditorState editorState, @Nullable Actor selected) {
    ImGuiHelper.separatorWithText(I18n.get("flashreplay.actor.preset.header"));
    runtimeSmokeRenderedPosePresetTab = true;

    // Read once here for the Save capture; Apply reads the tick again at the moment it is clicked.
    final int tick = ActorPanelState.currentTick();
    // Re-read every frame, so rows never act on a stale list.
    final List<ActorPosePreset> presets = snapshotPresets(editorState);
    final Optional<Map<String, BodyPartPose>> capturable =
        poseAtTick(editorState, selected, tick);

    final boolean canSave = selected != null && capturable.isPresent();
    if (!canSave) {
      ImGui.beginDisabled();
    }
    // The canSave test after the click is a second guard, because capturable.get() would throw if
    // the pose were absent.
    if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.actor.preset.save")) && canSave) {
      save(editorState, presets, capturable.get());
    }
    if (!canSave) {
      ImGui.endDisabled();
      // After endDisabled the last item is still the Save button, so the hint shows only while the
      // disabled button is hovered.
      if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
        ImGui.setTooltip(I18n.get("flashreplay.actor.preset.save_hint"));
      }
    }

    // With no presets at all the search box is skipped too, and the early return leaves no table
    // to close.
    if (presets.isEmpty()) {
      ImGui.textDisabled(I18n.get("flashreplay.actor.preset.empty"));
      return;
    }

    ImGui.textUnformatted(I18n.get("flashreplay.actor.search"));
    ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
    ReplayUIInput.render("##ActorPosePresetSearch", presetSearch);
    // Rows come from this filtered list, so slot numbers count positions among the matches, not in
    // the scene: if the filter keeps two presets they show slots 1 and 2 wherever they sit in the
    // scene list.
    final List<ActorPosePreset> visible =
        ActorSearchFilter.filter(presets, ActorPosePreset::name,
            ImGuiHelper.getString(presetSearch));
    if (visible.isEmpty()) {
      ImGui.textDisabled(I18n.get("flashreplay.actor.preset.search_empty"));
      return;
    }

    // NoSavedSettings | RowBg | BordersInnerH | SizingStretchProp
    final int tableFlags = 24784;
    // endTable is called only when beginTable returned true, as ImGui requires.
    if (ImGui.beginTable("##ActorPosePresetTable", 3, tableFlags)) {
      ImGui.tableSetupColumn(
          I18n.get("flashreplay.actor.preset.slot"), ImGuiTableColumnFlags.WidthFixed,
          ReplayUI.scaleUi(52));
      ImGui.tableSetupColumn(
          I18n.get("flashreplay.actor.preset.name"), ImGuiTableColumnFlags.WidthStretch);
      // Wide enough for Apply + Rename + Delete on one line.
      ImGui.tableSetupColumn(
          I18n.get("flashreplay.actor.preset.actions"),
          ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(190));
      for (int i = 0; i < visible.size(); i++) {
        final ActorPosePreset preset = visible.get(i);
        // Null entries are skipped but still counted, since i advances for every entry, so the
        // slot numbers after a null show a gap.
        if (preset != null) {
          renderRow(editorState, selected, preset, i + 1);
        }
      }
      ImGui.endTable();
    }
  }

  private static void renderRow(EditorState editorState, @Nullable Actor selected,
      ActorPosePreset preset, int slot) {
    // Scopes every widget ID in the row by preset id, so the repeated labels such as
    // "##PosePresetName" do not clash across rows; the popID at the end must stay paired with
    // this.
    ImGui.pushID("pose_preset_" + preset.id());
    ImGui.tableNextRow();

    ImGui.tableNextColumn();
    ImGui.textUnformatted(Integer.toString(slot));

    ImGui.tableNextColumn();
    // The buffer is created from the preset's name the first time this id is seen and then kept,
    // so a name changed elsewhere shows here only after the buffer is dropped.
    final ImString rename = renameBuffer(preset);
    ImGui.setNextItemWidth(ImGui.getContentRegionAvailX());
    // Typing only edits the buffer; the scene's preset name changes when Rename is pressed.
    ReplayUIInput.render("##PosePresetName", rename);

    ImGui.tableNextColumn();
    // Apply writes the preset's pose onto the selected actor.
    final boolean canApply = selected != null;
    if (!canApply) {
      ImGui.beginDisabled();
    }
    if (ReplayUIButtons.primarySmallButton(I18n.get("flashreplay.actor.preset.apply"))
        && canApply) {
      // selected is non-null here because canApply is checked in the same condition.
      apply(editorState, selected.actorId, preset.id());
    }
    if (!canApply) {
      ImGui.endDisabled();
      if (ImGui.isItemHovered(ImGuiHoveredFlags.AllowWhenDisabled)) {
        ImGui.setTooltip(I18n.get("flashreplay.actor.preset.apply_hint"));
      }
    }
    ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.preset.rename"));
    if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.actor.preset.rename"))) {
      // Commits the buffer text exactly as typed, without trimming.
      rename(editorState, preset.id(), ImGuiHelper.getString(rename));
    }
    ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.actor.preset.delete"));
    // Existence re-check on a fresh read: a preset already gone can't be deleted again.
    final boolean canDelete = hasPreset(editorState, preset.id());
    if (!canDelete) {
      ImGui.beginDisabled();
    }
    if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.actor.preset.delete")) && canDelete) {
      delete(editorState, preset.id());
    }
    if (!canDelete) {
      ImGui.endDisabled();
      ImGuiHelper.tooltip(I18n.get("flashreplay.actor.preset.delete_hint"), ImGuiHoveredFlags.AllowWhenDisabled);
    }

    ImGui.popID();
  }

  /**
   * The id and the default name both start from the size of this frame's snapshot. Example:
   * presets pose-1 and pose-3 give size 2, so the name gets 3 and the id search starts at pose-3,
   * finds it taken and returns pose-4.
   */
  private static void save(EditorState editorState, List<ActorPosePreset> existing,
      Map<String, BodyPartPose> pose) {
    final String id = nextPresetId(existing);
    final String name =
        I18n.get("flashreplay.actor.preset.default_name", existing.size() + 1);
    // The map handed over is the copy made in poseAtTick, not the keyframe's own parts map.
    ActorSceneAccess.mutate(editorState, scene ->
        PosePresetService.createFromPoseInScene(scene, id, name, pose));
    ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.preset.saved"));
  }

  private static void apply(EditorState editorState, UUID actorId, String presetId) {
    final int tick = ActorPanelState.currentTick();
    // One-element array because the lambda cannot assign a local; it carries the service's result
    // out of mutate.
    final boolean[] applied = {false};
    ActorSceneAccess.mutate(editorState,
        scene -> applied[0] = PosePresetService.applyToActorInScene(scene, actorId, tick, presetId));
    // A failed apply shows no overlay at all.
    if (applied[0]) {
      ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.actor.preset.applied"));
    }
  }

  private static void rename(EditorState editorState, String id, String name) {
    ActorSceneAccess.mutate(editorState,
        scene -> PosePresetService.renamePresetInScene(scene, id, name));
  }

  private static void delete(EditorState editorState, String id) {
    ActorSceneAccess.mutate(editorState,
        scene -> PosePresetService.deletePresetInScene(scene, id));
    // Drops the buffer, so a later preset that reuses this id (nextPresetId can hand it out again)
    // starts from its own name.
    renameBuffers.remove(id);
  }

  private static boolean hasPreset(EditorState editorState, String id) {
    // The read stamp is released in finally, whichever branch returns.
    final long stamp = editorState.acquireRead();
    try {
      final EditorScene scene = editorState.getCurrentScene(stamp);
      return scene != null && PosePresetService.find(scene, id).isPresent();
    } finally {
      editorState.release(stamp);
    }
  }

  /** Copies the preset list under the read lock: widgets never receive the scene's live list. */
  private static List<ActorPosePreset> snapshotPresets(EditorState editorState) {
    final long stamp = editorState.acquireRead();
    try {
      final EditorScene scene = editorState.getCurrentScene(stamp);
      // Identity comparison: switching to another scene object, or to no scene, clears every
      // buffer.
      if (scene != renameBuffersScene) {
        // Another scene may reuse the same preset ids, so its buffers start fresh.
        renameBuffers.clear();
        renameBuffersScene = scene;
      }
      // A null scene gives an empty list, which render shows as the empty-presets text.
      return scene == null ? new ArrayList<>() : new ArrayList<>(scene.posePresets());
    } finally {
      editorState.release(stamp);
    }
  }

  /**
   * A copy of the actor's pose keyframe parts at exactly {@code tick}; empty
   * (Save disabled) when there is no scene, no pose track or no non-empty pose
   * keyframe at that tick.
   */
  private static Optional<Map<String, BodyPartPose>> poseAtTick(
      EditorState editorState, @Nullable Actor actor, int tick) {
    if (actor == null) {
      return Optional.empty();
    }
    final long stamp = editorState.acquireRead();
    try {
      final EditorScene scene = editorState.getCurrentScene(stamp);
      if (scene == null) {
        return Optional.empty();
      }
      // A negative index, or one past the last track, means there is nothing to capture.
      final int trackIndex = actor.tracks.poseTrackIndex;
      if (trackIndex < 0 || trackIndex >= scene.keyframeTracks.size()) {
        return Optional.empty();
      }
      // Exact lookup by tick with no interpolation: a pose keyframe at tick 40 is not found from
      // tick 41.
      final Keyframe keyframe = scene.keyframeTracks.get(trackIndex).keyframesByTick.get(tick);
      if (keyframe instanceof final ActorPoseKeyframe pose && !pose.parts.isEmpty()) {
        // LinkedHashMap keeps the source map's iteration order and detaches the result from the
        // keyframe before the lock is released.
        return Optional.of(new LinkedHashMap<>(pose.parts));
      }
      return Optional.empty();
    } finally {
      editorState.release(stamp);
    }
  }

  /** First unused {@code "pose-N"} id, starting at the preset count + 1. */
  private static String nextPresetId(List<ActorPosePreset> existing) {
    // The loop walks on while "pose-" plus index is already used by a preset in the list.
    int index = existing.size() + 1;
    while (containsId(existing, "pose-" + index)) {
      index++;
    }
    return "pose-" + index;
  }

  private static boolean containsId(List<ActorPosePreset> presets, String id) {
    for (ActorPosePreset preset : presets) {
      // Null presets never match.
      if (preset != null && id.equals(preset.id())) {
        return true;
      }
    }
    return false;
  }

  private static ImString renameBuffer(ActorPosePreset preset) {
    return renameBuffers.computeIfAbsent(
        preset.id(), id -> ImGuiHelper.createResizableImString(preset.name()));
  }

  /**
   * Clears the flag, so a smoke check can tell whether the next render reaches this section.
   */
  public static void resetRuntimeSmokeRenderedPosePresetTab() {
    runtimeSmokeRenderedPosePresetTab = false;
  }

  public static boolean hasRuntimeSmokeRenderedPosePresetTab() {
    return runtimeSmokeRenderedPosePresetTab;
  }
}
