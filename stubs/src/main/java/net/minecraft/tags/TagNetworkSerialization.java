// Stand-in for Minecraft's TagNetworkSerialization (host; not rebuilt): only the members FlashReplay calls.
// A payload maps each tag of a registry to the network ids of its elements.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;

public final class TagNetworkSerialization {
    private TagNetworkSerialization() {
    }

    public static <T> NetworkPayload serializeToNetwork(Registry<T> registry) {
        Map<Identifier, IntList> tags = new LinkedHashMap<>();
        registry.listElements().forEach(holder -> holder.tags().forEach(tag ->
                tags.computeIfAbsent(tag.location(), unused -> new IntArrayList()).add(registry.getId(holder.value()))));
        return new NetworkPayload(tags);
    }

    public static final class NetworkPayload {
        private final Map<Identifier, IntList> tags;

        NetworkPayload(Map<Identifier, IntList> tags) {
            this.tags = tags;
        }

        /** Ids the registry does not hold are left out of their tag. */
        public <T> TagLoader.LoadResult<T> resolve(Registry<T> registry) {
            Map<TagKey<T>, List<Holder<T>>> resolved = new LinkedHashMap<>();
            tags.forEach((id, elementIds) -> {
                List<Holder<T>> holders = new ArrayList<>(elementIds.size());
                elementIds.forEach(elementId -> registry.get(elementId).ifPresent(holders::add));
                resolved.put(TagKey.create(registry.key(), id), List.copyOf(holders));
            });
            return new TagLoader.LoadResult<>(registry.key(), resolved);
        }
    }
}
