// Stand-in for FML's ModList (host; not rebuilt): the loaded mods, as the launcher declared them.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

public class ModList {
    private static volatile ModList instance = new ModList(List.of());

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList(List<ModContainer> containers) {
        for (ModContainer container : containers) {
            this.containers.put(container.getModId(), container);
        }
    }

    /** Sets the loaded mods (what the launcher found) and returns the new list. */
    public static ModList of(List<ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public List<IModInfo> getMods() {
        return containers.values().stream().map(ModContainer::getModInfo).toList();
    }

    public int size() {
        return containers.size();
    }
}
