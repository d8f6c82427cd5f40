// Stand-in for Minecraft's LevelEntityGetter (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID uuid);

    Iterable<T> getAll();
}
