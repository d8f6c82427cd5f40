// Stand-in for Minecraft's DisplaySlot (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST,
    SIDEBAR,
    BELOW_NAME
}
