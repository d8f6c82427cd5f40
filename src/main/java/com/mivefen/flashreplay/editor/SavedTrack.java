package com.mivefen.flashreplay.editor;

import com.mivefen.flashreplay.editor.ui.KeyframeRelativeOffsets;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.CameraKeyframe;
import com.mivefen.flashreplay.keyframe.impl.CameraOrbitKeyframe;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.KeyframeTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joml.Vector3d;

/**
 * The copied keyframes of one track, with ticks rebased so the earliest copied tick across the
 * copy is 0.
 */
public class SavedTrack {
  public KeyframeType<?> type;
  /** The track the keyframes came from; a paste goes back there when it still has this type. */
  public int trackIndex;
  public boolean disabled;
  public TreeMap<Integer, Keyframe> keyframes;

  public SavedTrack(KeyframeType<?> type, int trackIndex, boolean disabled, TreeMap<Integer, Keyframe> keyframes) {
    this.type = type;
    this.trackIndex = trackIndex;
    this.disabled = disabled;
    this.keyframes = keyframes;
  }

  /**
   * Pastes copies of the keyframes at cursorTicks plus their rebased ticks, as one undoable step.
   * Keyframes that would land past totalTicks are left out. The target is the original track
   * when it still has this type, else the first track of the type, else a new track at the end.
   * Camera and orbit keyframes are moved by the offsets: turned around the old origin by the yaw
   * change and carried to the new origin, with yaw and pitch shifted. Returns how many keyframes
   * were written.
   */
  public int applyToScene(EditorScene scene, int cursorTicks, int totalTicks, KeyframeRelativeOffsets offsets) {
    if (type == null || keyframes == null || keyframes.isEmpty()) {
      return 0;
    }
    List<EditorSceneHistoryAction> undo = new ArrayList<>();
    List<EditorSceneHistoryAction> redo = new ArrayList<>();
    int target = targetTrack(scene);
    KeyframeTrack existing = null;
    if (target < 0) {
      target = scene.keyframeTracks.size();
      redo.add(new EditorSceneHistoryAction.AddTrack(type, target));
    } else {
      existing = scene.keyframeTracks.get(target);
    }
    int written = 0;
    for (Map.Entry<Integer, Keyframe> entry : keyframes.entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      int tick = cursorTicks + entry.getKey();
      if (tick < 0 || (totalTicks >= 0 && tick > totalTicks)) {
        continue;
      }
      Keyframe pasted = entry.getValue().copy();
      applyOffsets(pasted, offsets);
      Keyframe previous = existing == null ? null : existing.keyframesByTick.get(tick);
      undo.add(previous == null
          ? new EditorSceneHistoryAction.RemoveKeyframe(type, target, tick)
          : new EditorSceneHistoryAction.SetKeyframe(type, target, tick, previous));
      redo.add(new EditorSceneHistoryAction.SetKeyframe(type, target, tick, pasted));
      written++;
    }
    if (written == 0) {
      return 0;
    }
    if (existing == null) {
      // The new track goes last, after its keyframes are removed.
      undo.add(new EditorSceneHistoryAction.RemoveTrack(type, target));
    }
    scene.push(new EditorSceneHistoryEntry(undo, redo, "Paste " + written + (written == 1 ? " keyframe" : " keyframes")));
    return written;
  }

  private int targetTrack(EditorScene scene) {
    if (trackIndex >= 0 && trackIndex < scene.keyframeTracks.size()
        && scene.keyframeTracks.get(trackIndex).keyframeType == type) {
      return trackIndex;
    }
    for (int i = 0; i < scene.keyframeTracks.size(); i++) {
      if (scene.keyframeTracks.get(i).keyframeType == type) {
        return i;
      }
    }
    return -1;
  }

  private static void applyOffsets(Keyframe keyframe, KeyframeRelativeOffsets offsets) {
    float yawDelta = offsets.newYaw - offsets.oldYaw;
    float pitchDelta = offsets.newPitch - offsets.oldPitch;
    if (keyframe instanceof CameraKeyframe camera) {
      camera.position.set(movePoint(camera.position, offsets, yawDelta));
      camera.yaw += yawDelta;
      camera.pitch = clampPitch(camera.pitch + pitchDelta);
    } else if (keyframe instanceof CameraOrbitKeyframe orbit) {
      orbit.center.set(movePoint(orbit.center, offsets, yawDelta));
      orbit.yaw += yawDelta;
      orbit.pitch = clampPitch(orbit.pitch + pitchDelta);
    }
  }

  /**
   * Turns the point around the old origin by the yaw change (in the game's yaw sense: +90 turns
   * south into west) and moves it to the new origin. Without both origins the point stays.
   */
  private static Vector3d movePoint(Vector3d point, KeyframeRelativeOffsets offsets, float yawDelta) {
    if (offsets.oldOrigin == null || offsets.newOrigin == null) {
      return new Vector3d(point);
    }
    Vector3d relative = new Vector3d(point).sub(offsets.oldOrigin);
    double angle = Math.toRadians(yawDelta);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    double x = relative.x * cos - relative.z * sin;
    double z = relative.x * sin + relative.z * cos;
    return new Vector3d(x, relative.y, z).add(offsets.newOrigin);
  }

  private static float clampPitch(float pitch) {
    return Math.max(-90f, Math.min(90f, pitch));
  }
}
