// Stand-in for Minecraft's PackRepository (host; not rebuilt): the known and selected resource/data packs, by id.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PackRepository {
    private final Set<String> available = new LinkedHashSet<>();
    private final List<String> selected = new ArrayList<>();

    public PackRepository(String... availableIds) {
        available.addAll(List.of(availableIds));
    }

    public void reload() {
    }

    public boolean isAvailable(String id) {
        return available.contains(id);
    }

    /** Selects the available ids among those given, in the given order. */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        for (String id : ids) {
            if (available.contains(id) && !selected.contains(id)) {
                selected.add(id);
            }
        }
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}
