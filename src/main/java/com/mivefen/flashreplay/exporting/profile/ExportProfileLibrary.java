package com.mivefen.flashreplay.exporting.profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable list of profiles; put and remove return a new library and leave this one as it is.
 */
public final class ExportProfileLibrary {
    private final List<ExportProfileDefinition> profiles;

    public ExportProfileLibrary(List<ExportProfileDefinition> profiles) {
        this.profiles = List.copyOf(profiles);
    }

    public List<ExportProfileDefinition> profiles() {
        return profiles;
    }

    /** Replaces the profile with the same id in place, or appends it. */
    public ExportProfileLibrary put(ExportProfileDefinition profile) {
        List<ExportProfileDefinition> next = new ArrayList<>(profiles);
        for (int i = 0; i < next.size(); i++) {
            if (next.get(i).id().equals(profile.id())) {
                next.set(i, profile);
                return new ExportProfileLibrary(next);
            }
        }
        next.add(profile);
        return new ExportProfileLibrary(next);
    }

    public ExportProfileLibrary remove(String id) {
        List<ExportProfileDefinition> next = new ArrayList<>(profiles);
        next.removeIf(profile -> profile.id().equals(id));
        return new ExportProfileLibrary(next);
    }
}
