// Stand-in for Minecraft's EntitySpawnReason (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    LOAD,
    COMMAND
}
