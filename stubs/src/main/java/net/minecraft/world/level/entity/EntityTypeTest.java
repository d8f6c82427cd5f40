// Stand-in for Minecraft's EntityTypeTest (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);

    Class<? extends B> getBaseClass();
}
