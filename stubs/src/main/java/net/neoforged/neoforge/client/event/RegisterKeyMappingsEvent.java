// Stand-in for NeoForge's RegisterKeyMappingsEvent (host; not rebuilt): mods register key mappings and categories on it.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();
    private final List<KeyMapping.Category> categories = new ArrayList<>();

    /**
     * Only collects the mapping in a list; NeoForge's event adds it to the game options.
     */
    public void register(KeyMapping keyMapping) {
        keyMappings.add(keyMapping);
    }

    public void registerCategory(KeyMapping.Category category) {
        if (categories.contains(category)) {
            throw new IllegalArgumentException("Key category registered twice: " + category);
        }
        categories.add(category);
    }

    public List<KeyMapping> getKeyMappings() {
        return Collections.unmodifiableList(keyMappings);
    }

    public List<KeyMapping.Category> getCategories() {
        return Collections.unmodifiableList(categories);
    }
}
