package com.mivefen.flashreplay.editor;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Keyframes on the clipboard, saved as JSON. The relative values are the copying player's
 * position, yaw and pitch when the copy was made relative to them; null when it was not.
 */
public class CopiedKeyframes {
  @Nullable
  public Vector3d relativePosition;
  @Nullable
  public Float relativeYaw;
  @Nullable
  public Float relativePitch;
  public List<SavedTrack> savedTracks = new ArrayList<>();

  public void replaceTracks(List<SavedTrack> tracks) {
    this.savedTracks = new ArrayList<>(tracks);
  }

  public List<SavedTrack> tracks() {
    return savedTracks == null ? List.of() : savedTracks;
  }
}
