// Stand-in for Minecraft's Difficulty (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
