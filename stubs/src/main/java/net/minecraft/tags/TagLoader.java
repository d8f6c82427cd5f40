// Stand-in for Minecraft's TagLoader (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.tags;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public class TagLoader {
    public record LoadResult<T>(ResourceKey<? extends Registry<T>> key, Map<TagKey<T>, List<Holder<T>>> tags) {
    }
}
