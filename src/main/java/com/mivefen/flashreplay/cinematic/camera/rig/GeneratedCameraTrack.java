/*
 * Holds one generated keyframe track: its type, optional name, colour, and keyframes keyed by tick
 * in a TreeMap. Keyframes are copied on construction and on every read, so the stored map cannot
 * be reached from outside.
 */
package com.mivefen.flashreplay.cinematic.camera.rig;

import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public record GeneratedCameraTrack(
        KeyframeType<?> type,
        String customName,
        int customColour,
        TreeMap<Integer, Keyframe> keyframes
) {
    public GeneratedCameraTrack {
        Objects.requireNonNull(type, "type");
        // Names are trimmed and a blank name becomes null, so "  " and null are stored alike.
        customName = customName == null ? null : customName.trim();
        if (customName != null && customName.isEmpty()) {
            customName = null;
        }
        Objects.requireNonNull(keyframes, "keyframes");
        TreeMap<Integer, Keyframe> copy = new TreeMap<>();
        for (Map.Entry<Integer, Keyframe> entry : keyframes.entrySet()) {
            // A negative tick throws; tick 0 is allowed.
            if (entry.getKey() < 0) {
                throw new IllegalArgumentException("keyframe tick must be non-negative");
            }
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        keyframes = copy;
    }

    @Override
    public TreeMap<Integer, Keyframe> keyframes() {
        TreeMap<Integer, Keyframe> copy = new TreeMap<>();
        for (Map.Entry<Integer, Keyframe> entry : keyframes.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Package-private read used by CameraTrackWriter; it returns the same fresh copy as
     * keyframes().
     */
    TreeMap<Integer, Keyframe> copyKeyframesForWrite() {
        return keyframes();
    }
}
