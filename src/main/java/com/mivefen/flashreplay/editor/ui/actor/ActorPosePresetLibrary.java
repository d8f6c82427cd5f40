/*
 * Holds an ordered list of pose presets looked up by id. put and remove leave the library
 * unchanged and return a new one, so callers must keep the returned instance.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public record ActorPosePresetLibrary(List<ActorPosePreset> presets) {

    public ActorPosePresetLibrary {
        // List.copyOf rejects null elements and detaches the record from the caller's list.
        presets = List.copyOf(presets);
    }

    public static ActorPosePresetLibrary empty() {
        return new ActorPosePresetLibrary(List.of());
    }

    /**
     * Linear scan for the first preset whose id equals the argument; empty when none match.
     */
    public Optional<ActorPosePreset> get(String id) {
        return presets.stream().filter(p -> p.id().equals(id)).findFirst();
    }

    /**
     * Every preset with a matching id is replaced in its position; with no match the preset is
     * appended at the end.
     */
    public ActorPosePresetLibrary put(ActorPosePreset preset) {
        List<ActorPosePreset> next = new ArrayList<>();
        boolean replaced = false;
        for (ActorPosePreset existing : presets) {
            if (existing.id().equals(preset.id())) {
                next.add(preset);
                replaced = true;
            } else {
                next.add(existing);
            }
        }
        if (!replaced) {
            next.add(preset);
        }
        return new ActorPosePresetLibrary(next);
    }

    public ActorPosePresetLibrary remove(String id) {
        List<ActorPosePreset> next = new ArrayList<>();
        for (ActorPosePreset existing : presets) {
            if (!existing.id().equals(id)) {
                next.add(existing);
            }
        }
        return new ActorPosePresetLibrary(next);
    }

    public int size() {
        return presets.size();
    }
}
