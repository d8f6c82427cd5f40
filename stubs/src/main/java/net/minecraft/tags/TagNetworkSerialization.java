// Stand-in for Minecraft's TagNetworkSerialization (host; not rebuilt): only the members FlashReplay calls.
// A payload maps each tag of a registry to the network ids of its elements.
package net.minecraft.tags;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public final class TagNetworkSerialization {
    private TagNetworkSerialization() {
    }

    public static <T> NetworkPayload serializeToNetwork(Registry<T> registry) {
        Map<Identifier, it.unimi.dsi.fastutil.ints.IntList> tags = new java.util.LinkedHashMap<>();
        registry.listElements().forEach(holder -> holder.tags().forEach(tag ->
                tags.computeIfAbsent(tag.location(), unused -> new it.unimi.dsi.fastutil.ints.IntArrayList())
                        .add(registry.getId(holder.value()))));
        return new NetworkPayload(tags);
    }

    public static final class NetworkPayload {
        private final Map<Identifier, it.unimi.dsi.fastutil.ints.IntList> tags;

        NetworkPayload(Map<Identifier, it.unimi.dsi.fastutil.ints.IntList> tags) {
            this.tags = tags;
        }

        public boolean isEmpty() {
            return tags.isEmpty();
        }

        public int size() {
            return tags.size();
        }
    }
}
