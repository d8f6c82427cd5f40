// Stand-in for Minecraft's Leashable (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity;

public interface Leashable {
    Entity getLeashHolder();

    default boolean isLeashed() {
        return getLeashHolder() != null;
    }
}
